/*
 * Process-wide session state kept in static fields behind a singleton, so every caller of instance
 * reads and writes the same values. Screens store lists, the current mission, a bitmap, paging
 * values and the folder tree JSON here and read them back through getters that hand out the live
 * references, not copies. reset clears most of it between sessions, the tab helpers compare
 * currentTab to fixed tab names through ViewUtils.equalsIgnoreCase, and addCalendarMeetings builds
 * a per-group meeting map on demand. No locking is used, so access from several threads is not
 * coordinated.
 */
package com.alsavio.LB_Objects;

import android.graphics.Bitmap;

import app.meeting.AnnotatedDocument;
import app.meeting.ActivityItem;
import app.meeting.Meeting;
import app.meeting.MeetingFile;
import app.meeting.Mission;
import app.meeting.UserProfile;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class GlobalState {
 /**
  * Holds no instance data; all state is static, so this object only gives callers a handle to it.
  */
 public static final GlobalState instance=new GlobalState();
 private static ArrayList<MeetingFile> items;
 private static ArrayList<AnnotatedDocument> folders;
 private static ArrayList<String> recoveryCodes;
 private static ArrayList<ActivityItem> entries;
 /**
  * Keyed by group nid; null until the first addCalendarMeetings call and again after reset.
  */
 private static HashMap<String, ArrayList<Meeting>> calendarMeetingsByGroup;
 private static int position=0;
 private static int pageIndex ;
 private static ArrayList<UserProfile> results;
 private static Bitmap bitmap;
 private static String currentTab ="";
 private static Mission mission;
 private static boolean ready;
 /**
  * A boxed Boolean: setEnabled accepts null, so unboxing getEnabled's result can throw a
  * NullPointerException.
  */
 private static Boolean enabled = false;
 private static String pageLabel="0";
 private static String folderTreeJson="";
 /**
  * Set while a sign-up is under way; the tabs screen clears it when it opens.
  */
 private static boolean signUpInProgress;

  private GlobalState() {
  }


  public final boolean isReady() {
    return ready;
  }

  public final void setReady(boolean newReady) {
    ready = newReady;
  }

  public final boolean isSignUpInProgress() {
    return signUpInProgress;
  }

  public final void setSignUpInProgress(boolean inProgress) {
    signUpInProgress = inProgress;
  }

  /**
   * Clears session data back to defaults. The recovery codes, currentTab, enabled and pageLabel fields are
   * kept. folderTreeJson becomes null rather than its initial empty string, so readers must accept
   * both.
   */
  public final void reset() {
      // signUpInProgress is also left as it is, while position and pageIndex go back to 0.
      mission = null;
      bitmap = null;
      folderTreeJson = null;
      items = null;
      folders = null;
      entries = null;
      position = 0;
      pageIndex = 0;
      results = null;
      ready=false;
      calendarMeetingsByGroup=null;
  }

  public final void setBitmap(Bitmap mBitmap) {
    bitmap = mBitmap;
  }

  public  final void setFolderTreeJson(String jsonFolderTree) {
    folderTreeJson = jsonFolderTree;
  }

  public final void setPageIndex(int newPageIndex) {
    pageIndex = newPageIndex;
  }

  public final void setEntries( ArrayList<ActivityItem> newEntries) {
    entries = newEntries;
  }

  public final void setPosition(int newPosition) {
    position = newPosition;
  }

  public final void setMission(Mission newMission) {
    mission = newMission;
  }

  public final void setCurrentTab(String tab) {
    currentTab = tab;
  }

  public final void setFolders( ArrayList<AnnotatedDocument> newFolders) {
      folders=newFolders;
  }

  public final void setItems( ArrayList<MeetingFile> newItems) {
     items=newItems;
  }

  public final void setRecoveryCodes( ArrayList<String> newRecoveryCodes) {
    recoveryCodes = newRecoveryCodes;
  }

  public final void setPageLabel(String label) {
    pageLabel = label;
  }

  public final void setResults( ArrayList<UserProfile> newResults) {
      results=newResults;
  }

  public final void setEnabled(Boolean newEnabled) {
    enabled = newEnabled;
  }

  public final Mission getMission() {
    return mission;
  }

  /**
   * Returns the live map, so changes made by a caller are shared with everyone; it may be null.
   */
  public final HashMap<String, ArrayList<Meeting>> getCalendarMeetingsByGroup() {
    return calendarMeetingsByGroup;
  }

  public final String getCurrentTab() {
    return currentTab;
  }

  public final ArrayList<AnnotatedDocument> getFolders() {
    return folders;
  }

  public final ArrayList<MeetingFile> getItems() {
    return items;
  }

  public final ArrayList<ActivityItem> getEntries() {
    return entries;
  }

  public final ArrayList<String> getRecoveryCodes() {
    return recoveryCodes;
  }

  public final ArrayList<UserProfile> getResults() {
    return results;
  }

  public final Bitmap getBitmap() {
    return bitmap;
  }

  public final Boolean getEnabled() {
    return enabled;
  }

  public final String getPageLabel() {
    return pageLabel;
  }

  public final String getFolderTreeJson() {
    return folderTreeJson;
  }

  public final int getPageIndex() {
    return pageIndex;
  }

  public final int getPosition() {
    return position;
  }

  /**
   * currentTab starts as an empty string and reset keeps it, so each tab check reflects the last
   * setCurrentTab call, even after a reset.
   */
  public final boolean isHomeTab() {
    return ViewUtils.INSTANCE.equalsIgnoreCase(currentTab,"Home");
  }

  public final boolean isMeetingsTab() {
    return ViewUtils.INSTANCE.equalsIgnoreCase(currentTab,"Meetings");
  }

  public final boolean isDocumentationTab() {
    return ViewUtils.INSTANCE.equalsIgnoreCase(currentTab,"Documentation");
  }

  public final boolean isMyAnnotationsTab() {
    return ViewUtils.INSTANCE.equalsIgnoreCase(currentTab,"MyAnnotations");
  }

  public final boolean isToolsTab() {
    return ViewUtils.INSTANCE.equalsIgnoreCase(currentTab,"Tools");
  }

  /**
   * A null list is ignored. The map is created on first use, and a second call with the same group nid
   * replaces the earlier list.
   */
  public final void addCalendarMeetings( String groupNid,  ArrayList<Meeting> meetings) {
      if (meetings == null) {
         return;
      }

         if (calendarMeetingsByGroup == null) {
            calendarMeetingsByGroup = new HashMap<>();
         }

         // Local alias of the static map; after the creation step above it is non-null, so the put
         // always runs.
         HashMap<String, ArrayList<Meeting>> annotations = calendarMeetingsByGroup;
         if (annotations != null) {
            annotations.put(groupNid, meetings);
         }
    }


 }
