/*
 * Singleton that holds eight fixed PhoneFlagPair constants, each a number string paired with a
 * second escaped string, and groups several app-wide enums. The getters return the same static
 * objects on every call, so any change made to a returned pair is seen by all callers. The enums
 * carry no data of their own; ContentHolderType is used by DocumentContentEntry and
 * ImageResolution by ResolvedImage.
 */
package com.alsavio.LB_Objects;

public final class CountryContacts {
   /**
    * The only instance, since the constructor is private; the getters read static fields, so any
    * reference behaves the same.
    */
   public static final CountryContacts instance = new CountryContacts();
   private static final PhoneFlagPair franceContact = new PhoneFlagPair("+33100000001", "\ud83c\uddeb\ud83c\uddf7");
   private static final PhoneFlagPair canadaContact = new PhoneFlagPair("+1 555 010-0001", "\ud83c\udde8\ud83c\udde6");
   private static final PhoneFlagPair usContact = new PhoneFlagPair("+1 555 010-0002", "\ud83c\uddfa\ud83c\uddf8");
   private static final PhoneFlagPair italyContact = new PhoneFlagPair("+390200000001", "\ud83c\uddee\ud83c\uddf9");
   private static final PhoneFlagPair spainContact = new PhoneFlagPair("+34 900 00 00 01", "\ud83c\uddea\ud83c\uddf8");
   private static final PhoneFlagPair ukContact = new PhoneFlagPair("+442000000001", "\ud83c\uddec\ud83c\udde7");
   private static final PhoneFlagPair uaeContact = new PhoneFlagPair("+971800000000001", "\ud83c\udde6\ud83c\uddea");
   private static final PhoneFlagPair germanyContact = new PhoneFlagPair("+49 89 00000001", "\ud83c\udde9\ud83c\uddea");

   private CountryContacts() {
   }

   public final PhoneFlagPair getFranceContact() {
      return franceContact;
   }

   public final PhoneFlagPair getCanadaContact() {
      return canadaContact;
   }

   public final PhoneFlagPair getUsContact() {
      return usContact;
   }

   public final PhoneFlagPair getItalyContact() {
      return italyContact;
   }

   public final PhoneFlagPair getSpainContact() {
      return spainContact;
   }

   public final PhoneFlagPair getUkContact() {
      return ukContact;
   }

   public final PhoneFlagPair getUaeContact() {
      return uaeContact;
   }

   public final PhoneFlagPair getGermanyContact() {
      return germanyContact;
   }

  /**
   * Enums nested here are reached as CountryContacts.UpdateType and so on; constant order sets
   * each ordinal, so reordering changes ordinal and values() results.
   */
  public enum UpdateType {
    UpdateSync,
    UpdateStatusBar,
    UpdateDocumentation;
  }

  public enum Attendance {
    Absent,
    Unconfirmed,
    Remote,
    Attending,
    Delegate  }

  public enum ContentHolderType {
    MeetingContentHolder,
    DocumentationContentHolder
  }

  public enum ConnectionMode {
    ModeOffline,
    ModeOnline
  }


  public enum StorageLocation {
    AppDirectory,
    CacheDirectory
  }

  public enum ViewerType {
    MeetingMiniViewer,
    SearchResultMiniViewer,
    FullViewer
  }

  public enum ImageResolution {
    HighRes,
    LowRes
  }

  public enum VoteKind {
    poll,
    announcement,
    survey
  }
}
