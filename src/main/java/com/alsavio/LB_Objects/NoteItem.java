/*
 * View model built from a Note2 plus a row and column position. The constructor takes the note's
 * content as the title, its body, the changed-or-default date and the relative width as score, and
 * parses the type and category strings into ints with ViewUtils.parseIntOrDefault. checked starts
 * false; checked, body and image can change later, while the other fields stay fixed.
 */
package com.alsavio.LB_Objects;

import android.graphics.Bitmap;

import app.meeting.Note2;
import app.util.ViewUtils;

  public final class NoteItem {
      private final int categoryId;
      private final String title;
      private final int typeId;
      private final String date;
      private boolean checked;
      private String body;
      private Bitmap image;
      /**
       * Kept boxed, so a null relative width from the note passes straight through.
       */
      private final Float score;
      private final int row;
      private final int column;

      public final int getCategoryId() {
         return this.categoryId;
      }

      public final String getTitle() {
         return this.title;
      }

      public final int getTypeId() {
         return this.typeId;
      }

      public final String getDate() {
         return this.date;
      }

      public final boolean getChecked() {
         return this.checked;
      }

      public final void setChecked(boolean checked) {
         this.checked = checked;
      }

      public final String getBody() {
         return this.body;
      }

      public final void setBody(String body) {
         this.body = body;
      }

      public final Bitmap getImage() {
         return this.image;
      }

      public final void setImage(Bitmap image) {
         this.image = image;
      }

      /**
       * Only drops the reference; the bitmap is not recycled here.
       */
      public final void clearImage() {
         this.image = null;
      }

      public final Float getScore() {
         return this.score;
      }

      public final int getRow() {
         return this.row;
      }

      public final int getColumn() {
         return this.column;
      }

      public NoteItem( Note2 note, int row, int column) {
        this.row = row;
        this.column = column;
        this.checked = false;
         this.title = note.getContent();
         ViewUtils viewUtils = ViewUtils.INSTANCE;
         this.typeId =viewUtils.parseIntOrDefault(note.getType());
         this.categoryId =viewUtils.parseIntOrDefault(note.getCategory());
         this.body = note.getBody();
         this.date = note.getChangedOrDefault();
         this.score = note.getRelativeWidth();
      }
   }
