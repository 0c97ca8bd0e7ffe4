/*
 * Singleton that talks to the app_service web API for a group's announcements, polls and surveys.
 * It fetches filtered node lists and single nodes, loads and deletes a user's webform submission,
 * and posts draft answers and comments. The fetch helpers return the response body, or an empty
 * string on an unsuccessful response or IOException, and callers hand that string to the node
 * classes' parsers or applyJson. Draft answers come from SurveyAnswerStore keyed by node id, are
 * merged into one JSON object by toJsonObject, and are posted to the webform submission endpoint.
 */
package app.belvenor;

import android.content.Context;

import app.node.AnnouncementNode;
import app.node.LocalNode;
import app.node.WebForm;
import app.node.SurveyNode;
import app.node.VoteNode;

import app.util.MeetingJsonParser;
import app.util.ViewUtils;

import com.alsavio.LB_Objects.CountryContacts.VoteKind;
import com.alsavio.LB_Objects.SurveyAnswerStore;

import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SurveyWebService {
    public static final SurveyWebService instance = new SurveyWebService();

    private SurveyWebService() {
    }

    /**
     * Lower-cases each string with Locale.ROOT, so the result doesn't depend on the device locale,
     * and a null list yields an empty array. Example: ["Yes","NO"] becomes ["yes","no"].
     */
    private final JSONArray toLowerJsonArray(ArrayList<String> arrayList) {
        if (arrayList == null) {
            return new JSONArray();
        } else {
            JSONArray array = new JSONArray();
            int i = 0;
            for (int lastIndex = arrayList.size() - 1; i <= lastIndex; ++i) {
                String lowerCase = arrayList.get(i).toLowerCase(Locale.ROOT);
                array.put(lowerCase);
            }

            return array;
        }
    }

    /**
     * Merges both answer maps into one object keyed by the question number as a string, and
     * returns null only when both maps are null. Multi-answer lists are added first as lower-cased
     * arrays and single answers second, so a key present in both ends up holding the single
     * string, because put replaces. Null entries are skipped. Example: multi {3:["A","b"]} with
     * single {4:"x"} gives {"3":["a","b"],"4":"x"}.
     */
    private final JSONObject toJsonObject(HashMap<Integer, ArrayList<String>> multiData, HashMap<Integer, String> singleData) {
        if (multiData != null || singleData != null) {
            JSONObject hashMapJson = new JSONObject();
            int singleKey;
            String keyString;
            if (multiData != null) {
                Iterator<Integer> multiKeys = multiData.keySet().iterator();

                while (multiKeys.hasNext()) {
                    Integer key = multiKeys.next();
                    ArrayList<String> list = multiData.get(key);
                    if (list != null) {
                        JSONArray elm = toLowerJsonArray(list);

                        keyString = String.valueOf(key.intValue());

                        try {
                            hashMapJson.put(keyString, elm);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (singleData != null) {
                Iterator<Integer> singleKeys = singleData.keySet().iterator();

                while (singleKeys.hasNext()) {
                    singleKey = singleKeys.next().intValue();
                    String value = singleData.get(singleKey);
                    if (value != null) {
                        try {
                            String singleKeyString = String.valueOf(singleKey);

                            hashMapJson.put(singleKeyString, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return hashMapJson;
        } else {
            return null;
        }
    }

    /**
     * Builds the group nodes path with a filter query for the kind, and any other kind gets no
     * filter parameters. Only polls honour unansweredOnly, adding answering_status=notAnswered.
     * Returns the body text, or "" when the response is unsuccessful or the call throws
     * IOException, so parsers receive an empty string rather than null.
     */
    private final String fetchFilteredList(String groupNid, VoteKind kind, boolean checkUpdate, boolean unansweredOnly) {
        HashMap<String, String> params = new HashMap<>();
        String path;
        switch (kind) {
            case announcement:
                path = "announcement";
                params.put("filter", path);
                break;
            case poll:
                params.put("filter", "poll");
                if (unansweredOnly) {
                    params.put("answering_status", "notAnswered");
                }
                break;
            case survey:
                path = "survey";
                params.put("filter", path);
                break;
            default:
                break;
        }

        path = ApiEndpoints.INSTANCE.buildGroupNodesPath(groupNid, params);

        try {
            Response response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, path, null, checkUpdate, false);
            return WebServiceClient.isSuccessful(response) ? ViewUtils.INSTANCE.responseToBodyString(response) : "";
        } catch (IOException e) {
            ViewUtils.INSTANCE.logException(e);
            return "";
        }
    }

    // Default-argument bridge: bit 8 of the mask replaces unansweredOnly with false.
    static String fetchFilteredList$default(SurveyWebService service, String groupNid, VoteKind kind, boolean checkUpdate, boolean unansweredOnly, int mask, Object unused) {
        if ((mask & 8) != 0) {
            unansweredOnly = false;
        }

        return service.fetchFilteredList(groupNid, kind, checkUpdate, unansweredOnly);
    }

    // Default-argument bridge: bit 8 of the mask replaces onlyNonVoted with false.
    public static ArrayList<VoteNode> fetchPolls$default(SurveyWebService service, Context context, String groupNid, boolean checkUpdate, boolean onlyNonVoted, int mask, Object unused) {
        if ((mask & 8) != 0) {
            onlyNonVoted = false;
        }

        return service.fetchPolls(context, groupNid, checkUpdate, onlyNonVoted);
    }

    /**
     * A node with no id is requested at the bare node/ path instead of failing here, and failures
     * return "" as in fetchFilteredList.
     */
    private final String fetchNodeData(LocalNode node, boolean checkUpdate) {
        String s = node.getNodeId();
        if (s == null) {
            s = "";
        }

        String path = nodeUrl(s);

        try {
            Response response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, path, null, checkUpdate, false);
            return WebServiceClient.isSuccessful(response) ? ViewUtils.INSTANCE.responseToBodyString(response) : "";
        } catch (IOException e) {
            ViewUtils.INSTANCE.logException(e);
            return "";
        }
    }

    /**
     * Produces api/app_service/webform_submission/{nodeId}/{submissionId}, and a null submission
     * id is concatenated as the text "null".
     */
    private final String buildSubmissionUrl(String nodeId, String submissionId) {
        return this.webformSubmissionUrl(nodeId) + "/" + submissionId;
    }

    private final String webformSubmissionUrl(String nodeId) {
        return "api/app_service/webform_submission/" + nodeId;
    }

    private final String nodeUrl(String nodeId) {
        return "api/app_service/node/" + nodeId;
    }

    /**
     * Sends DELETE for the user's last submission id taken from the survey's WebForm info, and
     * returns the raw response for the caller to check, or null on IOException.
     */
    public final Response deleteSubmission(SurveyNode survey) {
        String nodeId = survey.getNodeId();
        WebForm info = survey.getSurveyInfo();
        String sid = info == null ? null : info.getUserLastSid();

        try {
            String path = buildSubmissionUrl(nodeId != null ? nodeId : "", sid);
            return WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Delete, path, null, false, false);
        } catch (IOException e) {
            ViewUtils.INSTANCE.logException(e);
            return null;
        }
    }

    /**
     * Uses the same path as deleteSubmission but with GET, and submitSurvey reads the submitted
     * date and answers from this response's body.
     */
    public final Response fetchSubmission(SurveyNode survey) {
        Response response;
        try {
            String nodeId = survey.getNodeId();
            if (nodeId == null) {
                nodeId = "";
            }

            WebForm info = survey.getSurveyInfo();
            String path = this.buildSubmissionUrl(nodeId, info != null ? info.getUserLastSid() : null);
            response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, path, null, false, false);
        } catch (IOException e) {
            ViewUtils.INSTANCE.logException(e);
            response = null;
        }

        return response;
    }

    public final ArrayList<AnnouncementNode> fetchAnnouncements(Context context, String groupNid, boolean checkUpdate) {
        // Mask 8 makes the bridge pass unansweredOnly=false, a flag that only affects polls
        // anyway.
        String json = fetchFilteredList$default(this, groupNid, VoteKind.announcement, checkUpdate, false, 8, (Object) null);
        return AnnouncementNode.Companion.parseList(context, json);
    }

    public final ArrayList<SurveyNode> fetchSurveys(Context context, String groupNid, boolean checkUpdate) {
        String json = fetchFilteredList$default(this, groupNid, VoteKind.survey, checkUpdate, false, 8, (Object) null);
        return SurveyNode.Companion.parseList(context, json);
    }

    /**
     * Calls the filter directly so that onlyNonVoted can restrict the list to unanswered polls.
     */
    public final ArrayList<VoteNode> fetchPolls(Context context, String groupNid, boolean checkUpdate, boolean onlyNonVoted) {
        String json = fetchFilteredList(groupNid, VoteKind.poll, checkUpdate, onlyNonVoted);
        return VoteNode.Companion.parseList(context, json);
    }

    public final Response postDraftSurvey(SurveyNode survey) {
        try {
            HashMap<Integer, ArrayList<String>> multiAnswers = (HashMap) SurveyAnswerStore.INSTANCE.getMultiAnswers().get(survey.getNodeId());
            HashMap<Integer, String> singleAnswers = (HashMap) SurveyAnswerStore.INSTANCE.getSingleAnswers().get(survey.getNodeId());
            // With no stored answers of either kind for this node, nothing is posted and null is
            // returned.
            if (multiAnswers == null && singleAnswers == null) {
                return null;
            }

            JSONObject body = this.toJsonObject(multiAnswers, singleAnswers);
            if (body == null) {
                return null;
            }

            // The is_draft flag is set from survey.isOpened() and sent in the same object as the
            // answer keys.
            body.put("is_draft", survey.isOpened());

            try {
                WebServiceClient client = WebServiceClient.getInstance();
                WebServiceClient.HttpVerb verb = WebServiceClient.HttpVerb.Post;
                String nodeId = survey.getNodeId();
                String path = webformSubmissionUrl(nodeId != null ? nodeId : "");
                return client.callApi(verb, path, body, false, false);
            } catch (IOException e) {
                ViewUtils.INSTANCE.logException(e);
                return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String fetchComments(String tool_nid, boolean checkUpdate) {
        // Comments are read from under the node path, for example
        // api/app_service/node/42/comments, and failures return "" like the other fetchers.
        String path = nodeUrl(tool_nid) + "/comments";

        try {
            Response response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Get, path, null, checkUpdate, false);
            return WebServiceClient.isSuccessful(response) ? ViewUtils.INSTANCE.responseToBodyString(response) : "";
        } catch (IOException e) {
            ViewUtils.INSTANCE.logException(e);
            return "";
        }
    }

    public final AnnouncementNode loadAnnouncement(AnnouncementNode announcement, boolean checkUpdate) {
        // If the fetch yields "", new JSONObject("") throws JSONException, which is printed and
        // applyJson is skipped. The comment-count check still runs on the node's existing state,
        // and the same object is returned.
        try {
            String json = fetchNodeData(announcement, checkUpdate);
            announcement.applyJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (announcement.getCommentCount() > 0) {
            announcement.updateCommentsJson(checkUpdate);
        }

        return announcement;
    }

    /**
     * Sends only GET requests: it refreshes the node, then fetches the user's last submission to
     * set the submitted date and the stored answers.
     */
    public final SurveyNode submitSurvey(Context context, SurveyNode survey, boolean checkUpdate) {
        try {
            String nodeJson = fetchNodeData(survey, checkUpdate);
            // An empty node body makes the JSONObject constructor throw, which jumps to the outer
            // catch, skips the submission fetch and returns the survey as it was.
            survey.applyJson(new JSONObject(nodeJson));
            Response surveyResponse = fetchSubmission(survey);
            if (WebServiceClient.isSuccessful(surveyResponse)) {
                String jsStr;
                if (surveyResponse == null) {
                    jsStr = null;
                } else {
                    jsStr = ViewUtils.INSTANCE.responseToBodyString(surveyResponse);
                }
                try {
                    // Errors while parsing the submission body are logged through ViewUtils and
                    // leave the node data already applied in place.
                    JSONObject responseJson = new JSONObject(jsStr == null ? "" : jsStr);
                    survey.setSubmittedDate(context, MeetingJsonParser.INSTANCE.getString2(responseJson, "submitted", true));
                    SurveyAnswerStore.INSTANCE.parseAnswers(context, survey, responseJson);
                } catch (Exception e) {
                    ViewUtils.INSTANCE.logException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return survey;
    }

    /**
     * Same flow as loadAnnouncement: apply the node JSON, then refresh comments only when the
     * count is positive.
     */
    public final VoteNode loadVote(VoteNode vote, boolean checkUpdate) {
        try {
            String nodeJson = fetchNodeData(vote, checkUpdate);
            vote.applyJson(new JSONObject(nodeJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (vote.getCommentCount() > 0) {
            vote.updateCommentsJson(checkUpdate);
        }
        return vote;
    }

    /**
     * Posts {"nid": nid, "comment_body": {"und": [{"value": comment}]}}. Returns true only when
     * the call succeeds and the response JSON has a cid key, and a JSONException, including an
     * unparsable response, or an IOException yields false.
     */
    public final boolean postComment(String nid, String comment) {
        try {
            boolean res = false;
            JSONObject body = new JSONObject();
            try {
                body.put("nid", nid);
                JSONObject commentValue = new JSONObject();
                commentValue.put("value", comment);
                JSONArray values = new JSONArray();
                values.put(commentValue);
                JSONObject commentBody = new JSONObject();
                commentBody.put("und", values);
                body.put("comment_body", commentBody);
                Response response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Post, "api/app_service/comment", body, false, false);
                if (WebServiceClient.isSuccessful(response)) {
                    String json = ViewUtils.INSTANCE.responseToBodyString(response);
                    res = (new JSONObject(json)).has("cid");
                }

                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause, and the erased cast does no check at run time, so the original throwable
        // propagates unchanged. The declared return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
