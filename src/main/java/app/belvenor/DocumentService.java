/*
 * Groups document-level server calls that all go through the WebServiceClient singleton: resolving
 * a PDF path, full-text search, downloading into encrypted local storage, logging out and probing
 * whether the server still holds the session. A download first resolves a path with fetchPdfPath
 * unless one is already known, then fetches the bytes and hands them to EncryptedFileStore.
 * checkSession builds on checkConnection. logout stops local sync work before it hands the server
 * call to LogoutTask.
 */
package app.belvenor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.util.EncryptedFileStore;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;

import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.LB_Objects.LogEvent;

import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;

public final class DocumentService {

    public final static DocumentService INSTANCE = new DocumentService();

    public enum CallOrder {
        FirstCall,
        SecondCall
    }

    public enum SyncTrigger {
        syncOnLogin,
        syncForDocument
    }

    private DocumentService() {}

    /**
     * Asks "api/app_service/pdf/<id>" for the document's PDF path and returns what
     * MeetingJsonParser extracts from a 200 body. Any other status, a null response or any
     * exception yields "", which callers test with isNullOrEmpty.
     */
    private final String fetchPdfPath(String documentId) {
        String result = "";
        Log.d("PdfPAth", "Document id is " + documentId);
        String getPDFPathURLSuffix = "api/app_service/pdf/" + documentId;
        try {
            Response getPDFPathResponse = WebServiceClient.getInstance().callApi(
                    WebServiceClient.HttpVerb.Get,
                    getPDFPathURLSuffix,
                    null,
                    false,
                    false
            );

            if (WebServiceClient.isSuccessful(getPDFPathResponse)) {
                String responseBody = ViewUtils.INSTANCE.responseToBodyString(getPDFPathResponse);
                result = MeetingJsonParser.INSTANCE.parsePdfUrl(responseBody);
            }
            else if (getPDFPathResponse != null) {
                getPDFPathResponse.close();
            }
        }
        catch (Exception ex) {
            ViewUtils.INSTANCE.logException(ex);
        }

        return result;
    }

    /**
     * Keywords are URL-encoded as UTF-8 and fromNumber goes in as the page parameter. The group
     * filter is appended as the JSONArray's JSON text, e.g. ["3","5"], without encoding, and only
     * when the array has entries. The raw Response goes back to the caller to read and close.
     */
    public final Response searchDocuments(String keyWords, int fromNumber, JSONArray groupFilterIDArray) throws IOException {
        String url_prefix = "api/app_service/solr/search?keys=" + URLEncoder.encode(keyWords, "UTF-8") + "&page=" + fromNumber;
        if (groupFilterIDArray != null && groupFilterIDArray.length() > 0) {
            url_prefix = String.valueOf(url_prefix + "&group_filter=" + groupFilterIDArray);
        }
        return WebServiceClient.getInstance().callApi(
                WebServiceClient.HttpVerb.Get,
                url_prefix,
                null,
                false,
                false
        );
    }

    /**
     * Returns true only when bytes were fetched and saveEncrypted reported success; every other
     * path ends in false, including exceptions reported through reportError. A null mime type, or
     * a null filePath for non-media, throws inside the try and so also yields false.
     */
    public final boolean downloadDocument(
            Context activity,
            String filePath,
            String stored_file_name,
            String doc_id,
            String document_mime,
            Object callback,
            boolean background,
            String attachment_to) {
        byte[] documentByte;
        try {
            // Audio and video mime types skip the PDF lookup and always download from filePath as
            // given.
            boolean isMedia = document_mime.contains("audio");
            if (!isMedia) {
                isMedia = document_mime.contains("video");
            }
            String pdfPath = "";
            String attachmentPdfPath = null;
            // A non-empty filePath is used directly, so the server lookup happens only when no
            // path is known yet.
            if (isMedia || filePath.length() > 0) {
                Log.d("RetrievingFilePath", "Already have final path " + filePath);
                documentByte = WebServiceClient.getInstance().getBytes(
                        WebServiceClient.HttpVerb.Get,
                        filePath,
                        null,
                        callback,
                        background
                );
                if (ViewUtils.INSTANCE.hasBytes(documentByte) ) {
                    return EncryptedFileStore.saveEncrypted(activity, stored_file_name, documentByte, true);
                }
            }
            else {
                // The document's own PDF path is tried first. The attachment_to id is looked up
                // only when that comes back empty, and an empty result from both ends in false.
                pdfPath = fetchPdfPath(doc_id);
                if (ViewUtils.INSTANCE.isNullOrEmpty(pdfPath)) {
                    if (attachment_to == null || attachment_to.length() == 0) {
                        return false;
                    }
                    attachmentPdfPath = fetchPdfPath(attachment_to);
                    if (ViewUtils.INSTANCE.isNullOrEmpty(attachmentPdfPath))
                        return false;
                }
                // At this point at least one path has text; pdfPath wins whenever it is non-empty,
                // otherwise the attachment's path is used.
                String serviceCallPath = pdfPath != null && pdfPath.length() != 0 ? pdfPath : attachmentPdfPath;
                // Retrieve the file
                documentByte = WebServiceClient.getInstance().getBytes(
                        WebServiceClient.HttpVerb.Get,
                        serviceCallPath,
                        null,
                        callback,
                        background
                );
                if (ViewUtils.INSTANCE.hasBytes(documentByte)) {
                    return EncryptedFileStore.saveEncrypted(activity, stored_file_name, documentByte, true);
                }
            }
        }
        catch (Exception ex) {
            ViewUtils.INSTANCE.reportError(activity, ex);
        }

        return false;
    }

    /**
     * Tears down in a fixed order: cancel the user tracker's running tasks, stop the sync service,
     * mark the application logged out, and only then start LogoutTask on the shared thread pool.
     * Each local step is skipped when the application object or the part it needs is null.
     */
    public final void logout(Activity activity_start) {
        LBApplication.Companion companion = LBApplication.Companion;

        // Stop the sync manager
        if (companion.getApplication(activity_start) != null &&
                companion.getApplication(activity_start).getUserTracker() != null) {

            companion.getApplication(activity_start).getUserTracker().cancelRunningTasks();
        }

        // Stop the sync service
        if (companion.getApplication(activity_start) != null &&
                companion.getApplication(activity_start).getSyncServiceIntent() != null) {

            if (companion.getApplication(activity_start) != null) {
                Application app = companion.getApplication(activity_start);
                app.stopService(companion.getApplication(activity_start).getSyncServiceIntent());
            }
        }

        if (companion.getApplication(activity_start) != null) {
            companion.getApplication(activity_start).setLoggedIn(false);
        }

        // Async task to logout and cleanup using SessionInfo
        new LogoutTask(activity_start).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    /**
     * Returns true when the user should be treated as disconnected: the connect call reports
     * status "disconnected", or anything in the call or parsing throws; both cases add a LogEvent.
     * Without network connectivity it returns false and makes no call, and any other status also
     * gives false.
     */
    public final boolean checkConnection(Context context) {
        boolean result = false;
        if (WebServiceClient.getInstance() != null) {
            if (ViewUtils.INSTANCE.isNetworkConnected(context)) {
                try {
                    Response response = WebServiceClient.getInstance().callApi(
                            WebServiceClient.HttpVerb.Post,
                            "api/app_service/system/connect",
                            null,
                            false,
                            false
                    );

                    String responseBody = ViewUtils.INSTANCE.responseToBodyString(response);
                    String status = MeetingJsonParser.INSTANCE.checkConnection(responseBody);
                    if ("disconnected".equals(status)) {
                        result = true;
                        LBApplication application_instance = LBApplication.Companion.getApplication(context);
                        if (application_instance != null) {
                            application_instance.addLog(new LogEvent("User was disconnected ; response is " + responseBody));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = true;
                    LBApplication application_instance = LBApplication.Companion.getApplication(context);
                    if (application_instance != null) {
                        application_instance.addLog(new LogEvent("User was disconnected with exception " + e.getLocalizedMessage()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the session is unusable. If the stored session says logged in, the server
     * is probed, and a disconnect also redirects to the login screen. Otherwise it only logs and
     * returns true, with no redirect here. getSession reloads session data from storage on each
     * call.
     */
    public final boolean checkSession(Activity current_activity) {
        if (WebServiceClient.getInstance() != null
                && WebServiceClient.getInstance().getSession(current_activity).isLoggedIn()) {
            boolean isDisconnected = checkConnection(current_activity);
            if (isDisconnected) {
                LBApplication application_instance = LBApplication.Companion.getApplication(current_activity);
                if (application_instance != null) {
                    application_instance.addLog(new LogEvent("Session has expired : going to login page"));
                }

                // Going to the login page, quitting the current activity.
                ViewUtils.INSTANCE.redirectToLogin(current_activity);
            }

            return isDisconnected;
        } else {
            // We can't retrieve the session so we log out

            LBApplication application_instance = LBApplication.Companion.getApplication(current_activity);
            if (application_instance != null) {
                application_instance.addLog(new LogEvent("Could not retrieve the session ; logging out."));
            }

            return true;
        }

    }
}
