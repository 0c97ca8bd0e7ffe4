/*
 * Turns a JSON search response into SearchResult values and then into the app's node objects.
 * Companion.parseList reads numbered result entries and builds one SearchResult per entry from its
 * title, snippet, node and group fields. It drops entries with no node id and documents that lack
 * a file path. Companion.createItem then maps a result's bundle type to a SurveyNode, VoteNode,
 * AnnouncementNode or FileDocument. All fields are final and are set once in the private
 * constructor.
 */
package app.meeting;

import android.content.Context;

import app.node.AnnouncementNode;
import app.node.ContentNode;
import app.node.SurveyNode;
import app.node.VoteNode;
import app.util.DateUtils;
import app.util.MeetingJsonParser;
import app.util.ViewUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResult {
    @NotNull
    private final String filePath;
    @NotNull
    private final String snippet;
    @NotNull
    private final String groupTitle;
    @NotNull
    private final String title;
    @NotNull
    private final String changedDate;
    private final boolean canSign;
    @NotNull
    private final String mimeType;
    @NotNull
    private final String nodeName;
    @NotNull
    private final String nodeId;
    @NotNull
    private final String bundle;
    /**
     * Derived from bundle and file path by MeetingJsonParser.getBundleType in the constructor.
     */
    @NotNull
    private final String cacheKey;
    private final int printFile;
    /**
     * The response's overall total; every result from the same parse gets the same value.
     */
    private final int total;
    public static final SearchResult.Companion Companion = new SearchResult.Companion();

    // A document result without a file path is not listed.
    private final boolean isDocumentFileOf() {
        ViewUtils utils = ViewUtils.INSTANCE;
        // Both bundle names match regardless of case, so "Document" counts as a document here.
        boolean isDocumentBundle = utils.equalsIgnoreCase(this.bundle, "document") || utils.equalsIgnoreCase(this.bundle, "meeting_document");

        if (isDocumentBundle) {
            if (utils.isNullOrEmpty(this.filePath)) {
                return true;
            }
        }

        return false;
    }

    public final boolean canSign() {
        return this.canSign;
    }

    @NotNull
    public final String getChangedDate() {
        return this.changedDate;
    }

    @NotNull
    public final String getGroupTitle() {
        return this.groupTitle;
    }

    @NotNull
    public final String getMimeType() {
        return this.mimeType;
    }

    @NotNull
    public final String getFilePath() {
        return this.filePath;
    }

    @NotNull
    public final String getNodeId() {
        return this.nodeId;
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    /**
     * Title and snippet come from the entry itself, most other fields from its nested node object,
     * and the group title from its nested group object.
     */
    private SearchResult(Context context, JSONObject json, int total) {
        super();
        this.total = total;
        MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
        Object object = parser.getString2(json, "title", true);

        this.title = (String) object;
        this.snippet = parser.getString2(json, "snippet", false);

        JSONObject node = parser.getJsonObject(json, "node");
        object = parser.getString2(node, "name", true);

        this.nodeName = (String) object;
        object = parser.getString2(node, "changed", true);
        String dateString = "";

        ViewUtils viewUtils = ViewUtils.INSTANCE;
        // The changed value is formatted only when it parses as a long; any other text leaves
        // changedDate as an empty string.
        if (viewUtils.isLong((String) object))
        {

            DateUtils dateUtils = DateUtils.INSTANCE;
            dateString = (String) object;
            Long timeDate = Long.valueOf(dateString);
            dateString = dateUtils.formatUnixDateTime(context, timeDate);
        }
        this.changedDate = dateString;
        object = parser.getString2(node, "nid", true);
        this.nodeId = (String) object;
        object = parser.getString2(parser.getJsonObject(json, "group"), "group_title", true);
        this.groupTitle = (String) object;
        object = parser.getString2(node, "bundle", true);
        this.bundle = (String) object;
        object = parser.getString2(node, "lb_filepath", true);
        this.filePath = (String) object;
        this.printFile = parser.getInt(node, "print_file");
        this.mimeType = parser.getString2(node, "lb_filemime", true);
        this.canSign = parser.getBoolean(node, "can_sign");
        this.cacheKey = parser.getBundleType(this.bundle, this.filePath);
    }

    /**
     * These static accessors give the Companion the bundle, node name and document check without
     * adding public instance getters.
     */
    public static final String getBundle(SearchResult searchResult) {
        return searchResult.bundle;
    }

    public static final String getName(SearchResult searchResult) {
        return searchResult.nodeName;
    }

    public static final boolean isDocumentFile(SearchResult searchResult) {
        return searchResult.isDocumentFileOf();
    }

    public static final class Companion {
        private Companion() {
            super();
        }


        @NotNull
        public final ArrayList<SearchResult> parseList(@NotNull Context context, @Nullable String json_string) {
            ArrayList search_result_array_list = new ArrayList();
            // A null string returns an empty list without any parsing.
            if (json_string == null) {
                return search_result_array_list;
            }
            else
            {
             // A JSONException stops parsing but keeps the results added so far; a string that is
             // not valid JSON gives an empty list.
             try {
                 JSONObject json_result = new JSONObject(json_string);
                 int count_json = MeetingJsonParser.INSTANCE.getInt(json_result, "total");
                 int size_json = json_result.length();

                 if (size_json > 0)
                 {
                    // Entries are looked up under the string keys "0", "1" and so on, up to the
                    // number of keys in the object.
                    for (int i = 0; i < size_json; i++)
                    {
                        JSONObject jsonObject = MeetingJsonParser.INSTANCE.getJsonObject(json_result, String.valueOf(i));
                        SearchResult searchResult = new SearchResult(context, jsonObject, count_json);

                        // A result is kept only if its node id is non-empty and it is not a
                        // document with an empty file path.
                        if (!ViewUtils.INSTANCE.isNullOrEmpty(searchResult.getNodeId()) && !SearchResult.isDocumentFile(searchResult))
                            search_result_array_list.add(searchResult);
                    }
                 }
             }
             catch (JSONException e)
             {
                 // do nothing
             }
            }

                return search_result_array_list;


        }

        @Nullable
        public final Object createItem(@NotNull Context context, @NotNull SearchResult lb_search_result) {
            // Bundle matching here is exact and case-sensitive, unlike the document check in
            // parseList; any other bundle returns null.
            switch (SearchResult.getBundle(lb_search_result)) {
                case "survey":
                    // SurveyNode gets the title but not the changed date, unlike the poll and
                    // announcement cases.
                    return new SurveyNode(context, lb_search_result.getNodeId(), lb_search_result.getTitle(), "", false, "", SearchResult.getName(lb_search_result));
                case "poll":
                    return new VoteNode(context, lb_search_result.getNodeId(), lb_search_result.getTitle(), lb_search_result.getChangedDate(), false, SearchResult.getName(lb_search_result));
                case "announcement":
                    // An announcement is a ContentNode built from the same fields and wrapped in
                    // an AnnouncementNode.
                    return new AnnouncementNode(context, new ContentNode(context, lb_search_result.getNodeId(), lb_search_result.getTitle(), lb_search_result.getChangedDate(), false, SearchResult.getName(lb_search_result), "", "announcement", null));
                case "document":
                case "meeting_document":
                    return new FileDocument(lb_search_result);
                default:
                    return null;
            }
        }
    }
}
