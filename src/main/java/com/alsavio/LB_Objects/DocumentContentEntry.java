/*
 * Immutable entry pairing a content holder type with a Meeting2 holder and a label; the
 * constructor takes type, holder and label in that order.
 */
package com.alsavio.LB_Objects;

import app.meeting.Meeting2;

public final class DocumentContentEntry {
    private final CountryContacts.ContentHolderType type;
    private final String label;
    private final Meeting2 holder;

        public DocumentContentEntry(CountryContacts.ContentHolderType contentHolderType, Meeting2 holder, String label) {
            this.type = contentHolderType;
            this.holder = holder;
            this.label = label;
         }

         public final CountryContacts.ContentHolderType getType() {
             return type;
         }

        public final String getLabel() {
            return this.label;
        }

        public final Meeting2 getHolder() {
            return this.holder;
        }
}
