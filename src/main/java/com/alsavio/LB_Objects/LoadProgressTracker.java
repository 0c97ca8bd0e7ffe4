/*
 * Records which of six content sections of a load have finished, plus a separate summary flag; the
 * setters only turn flags on and nothing here clears them.
 */
package com.alsavio.LB_Objects;

public final class LoadProgressTracker {
    private boolean membersDone;
    private boolean groupDataDone;
    private boolean activitiesDone;

    private boolean meetingsDone;
    private boolean documentationDone;
    private boolean toolsDone;
    private boolean summaryDone ;

    /**
     * Lists the same six sections as the flags, but no code here maps a value to its flag.
     */
    public static enum SectionType {
        Members,
        GroupData,
        LatestActivities,
        Meetings,
        Documentation,
        Tools;
    }

    public final boolean isAllDone() {
        // True only once all six section setters have run; the summary flag is left out and is
        // read through isSummaryDone.
        return this.membersDone && this.groupDataDone && this.activitiesDone && this.meetingsDone && this.documentationDone && this.toolsDone;
    }

    public final boolean isSummaryDone() {
        return this.summaryDone;
    }

    public final void setDocumentationDone() {
        this.documentationDone = true;
    }

    public final void setMembersDone() {
        this.membersDone = true;
    }

    public final void setMeetingsDone() {
        this.meetingsDone = true;
    }

    public final void setActivitiesDone() {
        this.activitiesDone = true;
    }

    public final void setGroupDataDone() {
        this.groupDataDone = true;
    }

    public final void setSummaryDone() {
        this.summaryDone = true;
    }

    public final void setToolsDone() {
        this.toolsDone = true;
    }
}
