/*
 * Wraps the annotation and note endpoints on the WebServiceClient singleton and passes the
 * background flag through, so sync callers use the throttled client. Most methods return the raw
 * Response for the caller to read. deleteAnnotation also updates the local NotesManager according
 * to the server's answer.
 */
package app.belvenor;

import android.graphics.Bitmap;

import app.session.NotesManager;

import okhttp3.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public final class NoteService {

    public static final NoteService INSTANCE = new NoteService();

    private NoteService() {}

    public final Response getAnnotations(List<String> all_local_document_ids, boolean background) throws IOException {
        // An empty id list asks for all annotations with type=sync; otherwise the ids joined by
        // DocumentSyncManager.joinNids go in files_nids. A null list throws.
        String annotationsURl = !all_local_document_ids.isEmpty() ? new StringBuilder().append("api/app_service/annotations?type=sync&files_nids=").append(DocumentSyncManager.Companion.joinNids(all_local_document_ids)).toString() : "api/app_service/annotations?type=sync";
        return WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, annotationsURl, null, background, false);
    }

    /**
     * A 200 removes the note locally. Any other code, including 0 when callApi returns null, only
     * marks it deleted. If the call throws, neither happens and 0 is returned.
     */
    public final int deleteAnnotation(String nid_of_note, NotesManager notesManager, String localImage, boolean background) {
        int delete_response_status_code = 0;
        try {
            delete_response_status_code = WebServiceClient.getInstance().callStatusCode(
                    WebServiceClient.HttpVerb.Delete,
                    "api/app_service/annotations/" + nid_of_note,
                    null,
                    background,
                    false
            );
            if (delete_response_status_code == HttpURLConnection.HTTP_OK) {
                notesManager.deleteNote(nid_of_note, null, localImage);
            } else {
                notesManager.markNoteDeleted(nid_of_note, null, localImage );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return delete_response_status_code;
    }

    /**
     * The url goes through callApi, so it is rebased on the base URL. A missing body yields a null
     * stream, which BitmapFactory turns into a null bitmap.
     */
    public final Bitmap getAnnotationBitmap(String url, boolean background) throws IOException {
        Bitmap result = WebServiceClient.getInstance().getBitmap(
                WebServiceClient.HttpVerb.Get,
                url,
                null,
                background);

        return result;
    }

    public final Response createAnnotation(JSONObject dataJSONObject, boolean background) throws IOException {
        return WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Post, "api/app_service/annotations/", dataJSONObject, background, false);
    }

    /**
     * Returns null if the PUT throws.
     */
    public final Response updateAnnotation(String nid, JSONObject jsonObjectParameter, boolean background) {
        Response response = null;

        try {
            String url = "api/app_service/annotations/" + nid;
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Put, url, jsonObjectParameter, background, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Always runs as a foreground request and returns null on IOException.
     */
    public final Response loadUsersNote(String note_id,
                                          String group_id) {
        String str = "api/app_service/notes/" + note_id + "/loadUsersNote/" + group_id;

        try {
            return WebServiceClient.getInstance().callApi(
                    WebServiceClient.HttpVerb.Get,
                    str,
                    null,
                    false,
                    false
            );

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
