package com.alsavio.LB_Objects;

import app.meeting.Folder;

  /**
   * Wraps one Folder, read through getMeeting.
   */
  public final class MeetingHolder {
       private Folder meeting;

       public final Folder getMeeting() {
          return this.meeting;
       }
    }
