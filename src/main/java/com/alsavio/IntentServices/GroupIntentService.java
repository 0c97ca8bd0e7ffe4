/*
 * Base for intent services that work on one group. onHandleIntent first clears the stored group
 * id. It stops the service when the application is in offline mode or the intent has no group id
 * extra; otherwise it stores the id and caches the archived-sync setting. Subclasses call
 * super.onHandleIntent first and then read getGroupId, which throws when no id was stored.
 * shouldRefresh uses a change date to decide whether an item is fetched again, and the Companion
 * runs the same test but reads the setting from a given Context on each call.
 */
package com.alsavio.IntentServices;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alsavio.LB_Objects.LBApplication;

import app.util.DateUtils;
import app.util.ViewUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public abstract class GroupIntentService extends IntentService {
    public static final Companion Companion = new Companion();

    private boolean archivedSyncEnabled;

    public String groupId;

    public GroupIntentService(String str) {
        super(str);
    }

    /**
     * Throws unless the last onHandleIntent stored a group id.
     */
    public final String getGroupId() {
        String str = this.groupId;
        if (str != null)
            return str;
        Intrinsics.throwUninitializedPropertyAccessException("groupId");
        throw null;
    }


    public final void setGroupId(String str) {
        this.groupId = str;
    }

    /**
     * A null date always counts as needing a refresh. Otherwise the item is refreshed when
     * archived sync is on or the date is within eighteen months; a two-year-old date with archived
     * sync off returns false. archivedSyncEnabled holds what the last onHandleIntent that found a
     * group id read, and it is false before that.
     */
    public final boolean shouldRefresh(Date date) {
        if (date == null)
            return true;
        return archivedSyncEnabled || !DateUtils.INSTANCE.isOlderThanEighteenMonths(date);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Clearing first makes getGroupId throw for any intent that leaves early below, so an id
        // from an earlier intent is not reused.
        setGroupId(null);
        LBApplication.Companion companion = LBApplication.Companion;
        Context baseContext = getBaseContext();
        LBApplication application = companion.getApplication(baseContext);
        if (application != null && !application.isOnlineMode()) {
            stopSelf();
            return;
        }
        // A null intent returns with groupId still null, so subclasses get the throw from
        // getGroupId.
        if (intent == null)
            return;
        String stringExtra = intent.getStringExtra(IntentExtraKeys.INSTANCE.getGroupIdKey());
        if (stringExtra == null) {
            stopSelf();
            return;
        }
        setGroupId(stringExtra);
        archivedSyncEnabled = ViewUtils.INSTANCE.isArchivedSyncEnabled(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean shouldRefresh(Context context, Date date) {
            if (date == null)
                return true;
            return ViewUtils.INSTANCE.isArchivedSyncEnabled(context) || !DateUtils.INSTANCE.isOlderThanEighteenMonths(date);
        }
    }
}
