package com.alsavio.LB_Objects;

import app.meeting.Folder;

  /**
   * Wraps one Folder, read through getFolder.
   */
  public final class MeetingHolder {
       private Folder folder;

       public final Folder getFolder() {
          return this.folder;
       }
    }
