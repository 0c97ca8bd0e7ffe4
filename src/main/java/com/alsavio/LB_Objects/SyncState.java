package com.alsavio.LB_Objects;

/**
 * Marks that documents changed on the server (a document was sealed), so their lists are stale.
 */
public final class SyncState {
    private static boolean documentsUpdated;

    private SyncState() {
    }

    public static void setDocumentsUpdated(boolean updated) {
        documentsUpdated = updated;
    }
}
