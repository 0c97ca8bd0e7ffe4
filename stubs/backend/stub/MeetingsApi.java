// Stand-in endpoints of the meetings and the calendar: a group's upcoming and archived
// meetings (meetings/<gid>/loadMeetingsList/0 and /1), one meeting with its agenda tree and quorum
// (meetings/<nid>) and the calendar of the user's groups (calendar/<gid>); the view a meeting logs
// (log/node_viewed) is DocumentsApi's. Answers come from the stand-in's state: the entries of
// "meetings" (a meeting is archived once its end_timestamp has passed; "attendance" maps a uid to
// present, distant, proxy or absent, and members without one are not confirmed) and the views kept
// in "node_views" (a meeting not viewed yet is new).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class MeetingsApi {
    private MeetingsApi() {}

    static void register(BackendStub stub) {
        stub.route("GET", "meetings/(\\d+)/loadMeetingsList/([01])", call -> {
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            String gid = call.match.group(1);
            if (user == null || !inGroup(user, gid)) { call.send(403, "[\"Access denied.\"]"); return; }
            boolean archived = call.match.group(2).equals("1");
            JSONArray list = new JSONArray();
            for (JSONObject m : meetings(stub)) {
                if (!m.optString("group_id").equals(gid) || isArchived(m) != archived) continue;
                list.put(summary(m).put("lb_is_new", !viewed(stub, call.uid, m.getString("nid"))).put("sync_lifetime", 30));
            }
            call.send(200, new JSONObject().put("meetings_list", list).toString());
        });
        stub.route("GET", "meetings/(\\d+)", call -> {
            JSONObject m = find(stub, call.match.group(1));
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            if (m == null) { call.send(404, "[\"Not found.\"]"); return; }
            if (user == null || !inGroup(user, m.optString("group_id"))) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONObject meeting = summary(m)
                    .put("dates", m.optString("start_date", date(m.getString("start_timestamp"))))
                    .put("can_vote", m.optBoolean("can_vote"))
                    .put("quorum", quorum(stub, m))
                    .put("agenda_tree", new JSONObject().put("children", VotesApi.agenda(stub, m, call.uid)));
            call.send(200, new JSONObject().put("meeting", meeting).toString());
        });
        stub.route("GET", "calendar/(\\d+)", call -> {
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            if (user == null || !inGroup(user, call.match.group(1))) { call.send(403, "[\"Access denied.\"]"); return; }
            // The calendar holds the meetings of every group of the user, so a day can lead to another group.
            JSONArray out = new JSONArray();
            for (JSONObject m : meetings(stub)) {
                String gid = m.optString("group_id");
                if (!inGroup(user, gid)) continue;
                JSONObject group = stub.findGroup(gid);
                out.put(new JSONObject().put("nid", m.getString("nid")).put("title", m.optString("title"))
                        .put("start_date", date(m.getString("start_timestamp"))).put("end_date", date(m.getString("end_timestamp")))
                        .put("start_timestamp", m.getString("start_timestamp")).put("end_timestamp", m.getString("end_timestamp"))
                        .put("group_id", gid).put("group_name", group == null ? "" : group.optString("title"))
                        .put("is_new", !viewed(stub, call.uid, m.getString("nid"))));
            }
            call.send(200, out.toString());
        });
    }

    private static JSONObject summary(JSONObject m) throws JSONException {
        return new JSONObject().put("nid", m.getString("nid")).put("title", m.optString("title"))
                .put("start_date", date(m.getString("start_timestamp")))
                .put("start_timestamp", m.getString("start_timestamp")).put("end_timestamp", m.getString("end_timestamp"))
                .put("address", m.optString("address")).put("description", m.optString("description"))
                .put("group_id", m.optString("group_id")).put("vc_link", m.optString("vc_link"));
    }

    /** The quorum lists from "attendance"; the group's other members have not confirmed. */
    private static JSONObject quorum(BackendStub stub, JSONObject m) throws JSONException {
        JSONObject attendance = m.optJSONObject("attendance") == null ? new JSONObject() : m.getJSONObject("attendance");
        JSONObject q = new JSONObject();
        for (String key : new String[] {"not_confirmed", "absent", "present", "proxy", "visio", "present_or_visio"}) q.put(key, new JSONArray());
        JSONArray users = stub.data().optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String uid = user.getString("uid");
            if (!inGroup(user, m.optString("group_id"))) continue;
            String status = attendance.optString(uid, "");
            String list = status.equals("present") ? "present" : status.equals("distant") ? "visio"
                    : status.equals("proxy") ? "proxy" : status.equals("absent") ? "absent" : "not_confirmed";
            q.getJSONArray(list).put(new JSONObject().put("uid", uid).put("name", user.optString("firstname") + " " + user.optString("lastname")));
            if (list.equals("present") || list.equals("visio")) q.getJSONArray("present_or_visio").put(uid);
        }
        return q;
    }

    private static boolean isArchived(JSONObject m) {
        return Long.parseLong(m.optString("end_timestamp", "0")) * 1000 < System.currentTimeMillis();
    }

    private static String date(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Long.parseLong(timestamp) * 1000));
    }

    private static boolean viewed(BackendStub stub, String uid, String nid) throws JSONException {
        JSONArray views = stub.data().optJSONArray("node_views");
        for (int i = 0; views != null && i < views.length(); i++) {
            JSONObject v = views.getJSONObject(i);
            if (v.optString("uid").equals(uid) && v.optString("nid").equals(nid)) return true;
        }
        return false;
    }

    private static java.util.List<JSONObject> meetings(BackendStub stub) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray all = stub.data().optJSONArray("meetings");
        for (int i = 0; all != null && i < all.length(); i++) out.add(all.getJSONObject(i));
        return out;
    }

    private static JSONObject find(BackendStub stub, String nid) throws JSONException {
        for (JSONObject m : meetings(stub)) if (m.getString("nid").equals(nid)) return m;
        return null;
    }

    private static boolean inGroup(JSONObject user, String gid) throws JSONException {
        JSONArray groups = user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.getString(i).equals(gid)) return true;
        return false;
    }
}
