/*
 * Wraps one task read from a JSON object and turns its stored assignee list into UserProfile
 * objects taken from the results list in GlobalState. The constructor copies the scalar fields
 * once through MeetingJsonParser; getAssignees parses the kept assignee text again on each call.
 */
package app.meeting;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.MeetingJsonParser;
import com.alsavio.LB_Objects.GlobalState;

//
// Represents a task
//
public final class Task {
    private final String id;
    private final String title;
    private String listId;
    private final String assigneesJson;
    private final String dueDate;
    private final String status;

    public Task(JSONObject taskJSON, String listId) {
        this.listId = listId;
        MeetingJsonParser parser = MeetingJsonParser.INSTANCE;
        this.id = parser.getString2(taskJSON, "id", true);
        this.title = parser.getString2(taskJSON, "title", true);
        // The assignees are kept as raw JSON text and parsed only by getAssignees, so a malformed
        // value shows up there as a JSONException, not in this constructor.
        this.assigneesJson = parser.getString2(taskJSON, "assignees", true);
        this.dueDate = parser.getString2(taskJSON, "due_date", true);
        this.status = parser.getString2(taskJSON, "status", false);
    }

    /**
     * For each assignee entry, in array order, every profile in GlobalState's results whose uid
     * equals the entry's uid is added. Entries with no match are dropped, and a profile matched by
     * two entries appears twice. Matched profiles with empty initials get the entry's initials,
     * which changes the shared profile objects themselves. An empty array returns an empty list; a
     * missing uid or text that does not parse throws JSONException.
     */
    public final ArrayList<UserProfile> getAssignees() throws JSONException {
        JSONArray assignees = new JSONArray(assigneesJson);
        ArrayList<UserProfile> result = new ArrayList<>();
        int size = assignees.length();
        if (size > 0) {
            int assignee = 0;
            do {
                int tmp = assignee++;
                ArrayList<UserProfile> allVoters = GlobalState.instance.getResults();
                // A null results list counts as empty, so that entry adds nothing.
                if (allVoters == null) allVoters = new ArrayList<>();
                for (UserProfile voter : allVoters) {
                    if (Objects.equals(assignees.getJSONObject(tmp).getString("uid"), voter.getUid())) {
                        if (voter.getInitials().length() == 0) {
                            String initials = assignees.getJSONObject(tmp).optString("initials", "");
                            voter.setInitial(initials);
                        }
                        result.add(voter);
                    }
                }
            } while (assignee < size);
        }
        return result;
    }

    public final String getDueDate() {
        return this.dueDate;
    }

    public final String getId() {
        return this.id;
    }

    public final String getStatus() {
        return this.status;
    }


    public final String getTitle() {
        return this.title;
    }
}
