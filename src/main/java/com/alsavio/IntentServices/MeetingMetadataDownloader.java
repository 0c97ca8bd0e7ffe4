/*
 * Downloads the archived and upcoming meeting lists for the group id from the intent, removes
 * local meetings missing from each list, refreshes each meeting's full data, and then asks the
 * application to sync the group's meetings section. onHandleIntent runs the base class checks
 * first and does nothing more when no group id was stored. For each meeting that passes
 * shouldRefresh, the full data comes from the server when the local sync has expired. Otherwise it
 * comes from local storage, with the server used only when the stored copy is empty.
 */
package com.alsavio.IntentServices;

import android.content.Context;
import android.content.Intent;

import app.belvenor.GroupWebServices;
import app.meeting.Meeting2;
import app.session.LocalMeetingsManager;
import app.util.ViewUtils;

import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.LoadProgressTracker;

import java.util.ArrayList;

import kotlin.UninitializedPropertyAccessException;

public final class MeetingMetadataDownloader extends GroupIntentService {

    public MeetingMetadataDownloader() {
        super("MeetingMetadataDownloader");
    }

    /**
     * A null node id is passed as an empty string to every lookup. setCompleteJson runs before
     * both saves, so the saved meeting carries the data just fetched or read. Meetings rejected by
     * shouldRefresh are neither fetched nor saved again.
     */
    private final void updateMeetings(LocalMeetingsManager localMeetingsManager, ArrayList<Meeting2> arrayList) {
        for (Meeting2 meeting2 : arrayList) {
            String nid = meeting2.getNodeId();
            if (!shouldRefresh(meeting2.getChangeDate())) {
                continue;
            }
            String fetchMeeting;
            if (localMeetingsManager.isSyncExpired(nid == null ? "" : nid)) {
                fetchMeeting = GroupWebServices.Factory.getInstance(this)
                        .fetchMeeting(nid == null ? "" : nid, true);
            } else {
                fetchMeeting = localMeetingsManager.getCompleteDict(nid == null ? "" : nid);
                // Fall back to the server when nothing is stored locally
                if (ViewUtils.INSTANCE.isNullOrEmpty(fetchMeeting)) {
                    fetchMeeting = GroupWebServices.Factory.getInstance(this)
                            .fetchMeeting(nid == null ? "" : nid, true);
                }
            }
            meeting2.setCompleteJson(this, fetchMeeting);
            localMeetingsManager.saveCompleteMeeting(meeting2);
            localMeetingsManager.saveMeetingAndSync(this, meeting2);
        }
    }


    private final void downloadMeetingMetadata(Context context, String str) {
        LocalMeetingsManager companion = LocalMeetingsManager.Companion.getInstance(context);
        GroupWebServices.Factory factory = GroupWebServices.Factory;
        ArrayList<Meeting2> archivedMeetings = factory.getInstance(context).fetchArchivedMeetings(str, true);
        // An empty list skips removeMissingMeetings, so an empty server response leaves local
        // meetings of that kind untouched.
        if (archivedMeetings.size() > 0) {
            // The third argument is true for the archived list and false for the upcoming one.
            companion.removeMissingMeetings(archivedMeetings, str, true);
            // Meetings are refreshed only when the application object is an LBApplication; pruning
            // above happens either way.
            if (context.getApplicationContext() instanceof LBApplication) {
                updateMeetings(companion, archivedMeetings);
            }
        }
        ArrayList<Meeting2> upcomingMeetings = factory.getInstance(context).fetchUpcomingMeetings(str, true);
        if (upcomingMeetings.size() > 0) {
            companion.removeMissingMeetings(upcomingMeetings, str, false);
            if (context.getApplicationContext() instanceof LBApplication) {
                updateMeetings(companion, upcomingMeetings);
            }
        }
        // The section sync runs even when both lists came back empty.
        LBApplication application = LBApplication.Companion.getApplication(context);
        if (application != null) {
            application.syncGroupData(str, LoadProgressTracker.SectionType.Meetings);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        String groupId;
        // getGroupId throws when the base class returned early (offline, null intent or no group
        // id extra), which ends the work here.
        try {
            groupId = getGroupId();
        } catch (UninitializedPropertyAccessException e) {
            return;
        }
        downloadMeetingMetadata(this, groupId);
    }
}
