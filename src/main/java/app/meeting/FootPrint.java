/*
 * Holds the nid, file nid and changed value of an annotation as read from a JSON object. All three
 * are final and set once in the constructor. The static Factory helper turns a list of these into
 * the request path that asks for those annotations by nid. It also checks whether a nid is already
 * in such a list.
 */
package app.meeting;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import app.util.MeetingJsonParser;
import app.util.ViewUtils;

public final class FootPrint {

    private final String changed;
    private final String fileNid;
    private final String nid;
    public static final FootPrintUtils Factory = new FootPrintUtils();

    public static final class FootPrintUtils {
        private FootPrintUtils() {
        }

        // Builds the request path with the nids as "[nid1;nid2;...]"
        public final String buildNidsUrl(ArrayList<FootPrint> noteFootPrintArrayList) {
            // An empty list still gives a bracketed value, "api/app_service/annotations?nids=[]",
            // through the else branch. Two entries n1 and n2 give "...nids=[n1;n2]".
            String url = "api/app_service/annotations?nids=[";
            int lastIndex = noteFootPrintArrayList.size() - 1;
            if (lastIndex >= 0) {
                int index = 0;
                while (true) {
                    int nextIndex = index + 1;
                    Object obj = noteFootPrintArrayList.get(index);
                    FootPrint footPrint = (FootPrint) obj;
                    // The last entry closes the bracket instead of adding ';', so the value never
                    // ends in a separator.
                    if (index == noteFootPrintArrayList.size() - 1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(url);
                        sb.append(footPrint.getNid());
                        sb.append(']');
                        url = sb.toString();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        builder.append(url);
                        builder.append(footPrint.getNid());
                        builder.append(';');
                        url = builder.toString();
                    }
                    if (nextIndex > lastIndex) {
                        break;
                    }
                    index = nextIndex;
                }
            } else {
                url = url + "]";
            }
            return url;
        }

        /**
         * Compares nids through ViewUtils.equalsIgnoreCase and stops at the first match. A list
         * that the isNotEmpty check rejects yields false.
         */
        public final boolean containsNid(ArrayList<FootPrint> noteFootPrintArrayList, String nid) {
            if (!ViewUtils.INSTANCE.isNotEmpty(noteFootPrintArrayList)) {
                return false;
            }
            Iterator it = noteFootPrintArrayList.iterator();
            while (it.hasNext()) {
                if (ViewUtils.INSTANCE.equalsIgnoreCase(((FootPrint) it.next()).getNid(), nid)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads "changed", "nid" and "file_nid", each with the same true flag passed to getString2.
     * These three are the only values the object keeps.
     */
    public FootPrint(JSONObject footPrintJSON) {
        MeetingJsonParser meetingJsonParser = MeetingJsonParser.INSTANCE;
        this.changed = meetingJsonParser.getString2(footPrintJSON, "changed", true);
        this.nid = meetingJsonParser.getString2(footPrintJSON, "nid", true);
        this.fileNid = meetingJsonParser.getString2(footPrintJSON, "file_nid", true);
    }

    public final String getChanged() {
        return this.changed;
    }

    public final String getFileNid() {
        return this.fileNid;
    }

    public final String getNid() {
        return this.nid;
    }
}
