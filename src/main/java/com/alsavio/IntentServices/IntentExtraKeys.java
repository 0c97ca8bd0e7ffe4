/*
 * Holds the string keys under which intents carry extras such as the group id, meeting id or PDF
 * path, read through getters on a single instance. GroupIntentService reads the group id extra
 * with getGroupIdKey.
 */
package com.alsavio.IntentServices;

public final class IntentExtraKeys {
    public static final IntentExtraKeys INSTANCE = new IntentExtraKeys();

    /**
     * Senders and readers must use the same key. The fields are private with no setters here, so
     * each getter returns its initial value.
     */
    private static String groupIdKey = "groupId";

    private static String latestActivitiesBeforeKey = "latestActivitiesBefore";

    private static String baseUrlKey = "baseUrl";

    private static String pdfPathKey = "pdfPath";

    private static String documentMimeKey = "documentMime";

    private static String docIdKey = "docId";

    private static String meetingIdKey = "meetingId";

    private IntentExtraKeys() {
    }

    public final String getBaseUrlKey() {
        return baseUrlKey;
    }

    public final String getDocIdKey() {
        return docIdKey;
    }

    public final String getDocumentMimeKey() {
        return documentMimeKey;
    }

    public final String getGroupIdKey() {
        return groupIdKey;
    }

    public final String getLatestActivitiesBeforeKey() {
        return latestActivitiesBeforeKey;
    }

    public final String getMeetingIdKey() {
        return meetingIdKey;
    }

    public final String getPdfPathKey() {
        return pdfPathKey;
    }
}
