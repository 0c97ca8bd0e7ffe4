/*
 * Base class that tracks when a record was last synced, in epoch seconds, and how long it may
 * live, in seconds. The constructor reads both values as encrypted columns whose names depend on
 * which subclass is being built. isSyncDue and deleteIfExpired compare secondsSinceSync against
 * the lifetime. deleteIfExpired hands deletion to the manager that matches the subclass.
 */
package app.meeting;

import android.content.Context;
import android.database.Cursor;

import app.database.LBSQLiteManager;
import app.node.LocalNode;
import app.security.AesGcmCipher;
import app.session.LocalDocumentManager;
import app.session.LocalMeetingsManager;
import app.session.ToolsManager;
import app.util.ViewUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

public class SyncRecord {
    public static final Companion companion = new Companion(null);
    private long lastSync;
    private Long lifetime;

    /**
     * The instanceof checks run on the subclass being constructed, so Meeting2, LocalNode and
     * MeetingFile each read their own column pair. Any other subclass gets no stored values.
     */
    public SyncRecord(Cursor cursor, AesGcmCipher cipher) {
        boolean isMeeting = this instanceof Meeting2;
        String lastSyncValue = "";
        String lifetimeValue;
        if (isMeeting) {
            LBSQLiteManager.Companion manager = LBSQLiteManager.Companion;
            lifetimeValue = manager.readDecryptedColumn(cursor, "MeetingSyncLifetime", cipher);
            lastSyncValue = manager.readDecryptedColumn(cursor, "lastSync", cipher);
        } else if (!(this instanceof LocalNode)) {
            // The lifetime is decrypted before lastSync. If "dateSync" is missing, the lifetime is
            // kept and lastSync stays "", which fails to parse below and leaves lastSync at 0.
            if (this instanceof MeetingFile) {
                lifetimeValue = null;
                try {
                    byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("DocumentSyncLifetime"));
                    LBSQLiteManager.Companion manager = LBSQLiteManager.Companion;
                    lifetimeValue = manager.decryptToString(blob, cipher);
                    lastSyncValue = manager.decryptToString(cursor.getBlob(cursor.getColumnIndexOrThrow("dateSync")), cipher);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    ViewUtils.INSTANCE.logException(e);
                }
            } else {
                lifetimeValue = null;
            }
        } else {
            LBSQLiteManager.Companion manager = LBSQLiteManager.Companion;
            lifetimeValue = manager.readDecryptedColumn(cursor, "LocalNodeSyncLifetime", cipher);
            lastSyncValue = manager.readDecryptedColumn(cursor, "LocalNodeLastSync", cipher);
        }

        try {
            // A null value gives 0. An unparseable one, such as the empty string, leaves the field
            // at its default of 0.
            lastSync = lastSyncValue == null ? 0L : Long.parseLong(lastSyncValue);
        } catch (Exception e) {
            // an unreadable value keeps the default last sync time
        }

        try {
            // A missing or unparseable lifetime becomes null, which isSyncDue treats as always due
            // and deleteIfExpired treats as never expiring.
            lifetime = lifetimeValue == null ? null : Long.valueOf(Long.parseLong(lifetimeValue));
        } catch (Exception e) {
            lifetime = null;
        }
    }

    /**
     * lastSync stays 0 until updateLastSync or setLastSync is called. Until then, secondsSinceSync
     * returns the full current epoch seconds.
     */
    public SyncRecord(Long lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Logs the id and sync values first, then asks the document manager to delete only when the
     * file id is non-null.
     */
    private final void removeDocument(Context context, FileDocument document) {
        String docId = document.getFileId();
        ViewUtils.INSTANCE.logEvent("DeletingDocWithDelay", "DocId : " + docId + " LastSync : " + document.getLastSync()
                + " SyncLifeTime : " + document.getLifetime());
        if (docId != null) {
            LocalDocumentManager.Companion.obtain(context).deleteIfPending(docId);
        }

    }

    private final void removeMeeting(Context context, Meeting2 meeting) {
        String nid = meeting.getNodeId();
        if (nid != null) {
            LocalMeetingsManager.Companion.getInstance(context).deleteMeeting(nid, false, true, null);
        }

    }

    private final void removeLocalNode(Context context, LocalNode node) {
        ToolsManager toolsManager = ToolsManager.Companion.getInstance(context);
        String nodeId = node.getNodeId();
        // A null node id is passed on as an empty string.
        toolsManager.deleteToolNode(nodeId == null ? "" : nodeId);
    }

    /**
     * True when the lifetime is null or 0, or when fewer seconds than the lifetime have passed.
     * With a lifetime of 3600 and a sync 4000 seconds ago, 4000 >= 3600, so it returns false.
     */
    public final boolean isSyncDue() {
        Long lifetime = this.lifetime;
        if (lifetime == null) {
            return true;
        }
        long lifetimeValue = lifetime;
        return !(lifetimeValue != 0L && this.secondsSinceSync() >= lifetimeValue);
    }

    /**
     * Deletes only when a lifetime is set and is either 0 or the last sync is more than 30 days
     * old. Any non-zero lifetime value plays no part beyond being non-null.
     */
    public final void deleteIfExpired(Context context) {
        if (this.lifetime == null) {
            return;
        }

        long elapsed = this.secondsSinceSync();
        ViewUtils.INSTANCE.logEvent("CheckDeleteDelay", "difference_now_and_last_remove = " + elapsed);
        Long lifetime = this.lifetime;
        // 2592000 seconds = 30 days
        if (lifetime != null && lifetime == 0L || elapsed > 2592000L) {
            // The subclass checks are tried in order, and only the first match is deleted. A class
            // matching none of them is left untouched.
            if (this instanceof LocalNode) {
                this.removeLocalNode(context, (LocalNode)this);
            } else if (this instanceof FileDocument) {
                this.removeDocument(context, (FileDocument)this);
            } else if (this instanceof Meeting2) {
                this.removeMeeting(context, (Meeting2)this);
            }
        }

    }

    public final long getLastSync() {
        return this.lastSync;
    }

    public final Long getLifetime() {
        return this.lifetime;
    }

    /**
     * Stores whole seconds since the epoch, the same unit that secondsSinceSync subtracts from.
     */
    public final void updateLastSync() {
        this.lastSync = System.currentTimeMillis() / 1000L;
    }

    public final void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public final void setLifetime(Long lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Can exceed any lifetime when lastSync is 0, since the result is then the full current epoch
     * time in seconds.
     */
    public final long secondsSinceSync() {
        return System.currentTimeMillis() / 1000L - this.lastSync;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
