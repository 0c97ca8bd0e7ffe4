// Stand-in endpoints of the main screen: a group's settings, mission, KPIs and members
// (group/<gid>), its latest-activities feed (group/<gid>/nodes) and the read/unread mark
// (latest-activities/update_status). Answers come from the stand-in's state: the group's fields in
// "groups" and the entries of "activities" (a document entry without its file gets it from
// "documents"); a mark is kept per user in the entry's "read_by".
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupApi {
    private GroupApi() {}

    static void register(BackendStub stub) {
        stub.route("GET", "group/(\\d+)", call -> {
            JSONObject group = member(stub, call);
            if (group == null) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray members = new JSONArray();
            JSONArray users = stub.data().optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!inGroup(user, group.getString("nid"))) continue;
                members.put(MembersApi.card(stub, user, call.uid, new JSONObject().put("uid", user.getString("uid")).put("name", user.optString("firstname"))
                        .put("user_name", user.optString("firstname") + " " + user.optString("lastname"))
                        .put("user_picture", user.has("picture") ? "files/pictures/" + user.getString("uid") + ".png" : "")));
            }
            call.send(200, new JSONObject().put("nid", group.getString("nid")).put("title", group.optString("title"))
                    .put("logo", group.has("logo") ? stub.baseUrl() + "files/logos/" + group.getString("nid") + ".png" : "")
                    .put("mission", group.optJSONObject("mission") == null ? new JSONObject() : group.getJSONObject("mission"))
                    .put("kpis", group.optJSONArray("kpis") == null ? new JSONArray() : group.getJSONArray("kpis"))
                    .put("disabled_tools", group.optJSONObject("disabled_tools") == null ? new JSONObject() : group.getJSONObject("disabled_tools"))
                    .put("members", members).toString());
        });
        stub.route("GET", "group/(\\d+)/nodes", call -> {
            if (member(stub, call) == null) { call.send(403, "[\"Access denied.\"]"); return; }
            if (call.query("filter") != null) { ToolsApi.list(stub, call); return; }
            String last = call.query("last_received_nid");
            JSONArray out = new JSONArray();
            JSONArray all = stub.data().optJSONArray("activities");
            // With last_received_nid, only the entries that follow that one in the feed.
            boolean after = last == null || last.isEmpty();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (!a.optString("gid").equals(call.match.group(1))) continue;
                if (!after) { after = a.optString("nid").equals(last); continue; }
                JSONObject entry = new JSONObject(a.toString());
                entry.remove("read_by");
                entry.remove("gid");
                JSONObject doc = entry.optString("type").contains("document") ? DocumentsApi.find(stub, entry.optString("nid")) : null;
                if (doc != null && !entry.has("file")) entry.put("file", DocumentsApi.file(stub, doc));
                out.put(entry.put("is_new", !readBy(a, call.uid)));
            }
            call.send(200, out.toString());
        });
        stub.route("POST", "latest-activities/update_status", call -> {
            JSONObject a = activity(stub, call.body.optString("group_id"), call.body.optString("entity_id"));
            if (call.uid == null || a == null) { call.send(404, "[\"Not found.\"]"); return; }
            JSONArray readBy = a.optJSONArray("read_by");
            if (readBy == null) a.put("read_by", readBy = new JSONArray());
            boolean isNew = call.body.getBoolean("status");
            for (int i = readBy.length() - 1; i >= 0; i--) if (readBy.getString(i).equals(call.uid)) readBy.remove(i);
            if (!isNew) readBy.put(call.uid);
            call.send(200, "[true]");
        });
    }

    /** The group of the path when the session's user belongs to it. */
    private static JSONObject member(BackendStub stub, BackendStub.Call call) throws JSONException {
        JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
        String gid = call.match.group(1);
        return user != null && inGroup(user, gid) ? stub.findGroup(gid) : null;
    }

    private static boolean inGroup(JSONObject user, String gid) throws JSONException {
        JSONArray groups = user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.getString(i).equals(gid)) return true;
        return false;
    }

    private static boolean readBy(JSONObject activity, String uid) throws JSONException {
        JSONArray readBy = activity.optJSONArray("read_by");
        for (int i = 0; readBy != null && i < readBy.length(); i++) if (readBy.getString(i).equals(uid)) return true;
        return false;
    }

    private static JSONObject activity(BackendStub stub, String gid, String nid) throws JSONException {
        JSONArray all = stub.data().optJSONArray("activities");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.optString("gid").equals(gid) && a.optString("nid").equals(nid)) return a;
        }
        return null;
    }
}
