// Stand-in endpoints of the notes on documents: a note is created on a document of
// the user's groups (POST annotations/), changed or shared (PUT annotations/<nid>) and deleted
// (DELETE annotations/<nid>) by its author, its drawing is served (annotations/<nid>/image, the
// image_path of the notes ViewerToolsApi lists under GET annotations), and the members and
// teams of a group a note can be shared with are listed (notes/<nid>/loadUsersNote/<gid>). Notes
// are the entries of "annotations" in the state (the body the app sent, with nid, uid and
// changed); teams are the entries of "teams" ({nid, gid, title, uids}); a note may be shared where
// its group's can_share_notes is true.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnnotationsApi {
    private AnnotationsApi() {}

    static void register(BackendStub stub) {
        stub.route("POST", "annotations/", call -> {
            if (call.uid == null || !readable(stub, call.uid, call.body.optString("fid"))) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONObject note = new JSONObject(call.body.toString()).put("nid", nextNid(stub)).put("uid", call.uid).put("changed", now());
            notes(stub).put(note);
            call.send(200, answer(stub, note).put("id", note.getString("nid")).toString());
        });
        stub.route("PUT", "annotations/(\\d+)", call -> {
            JSONObject note = own(stub, call.uid, call.match.group(1));
            if (note == null) { call.send(404, "[\"Not found.\"]"); return; }
            for (java.util.Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("nid")) note.put(key, call.body.get(key));
            }
            note.put("changed", now());
            call.send(200, answer(stub, note).toString());
        });
        stub.route("DELETE", "annotations/(\\d+)", call -> {
            JSONObject note = own(stub, call.uid, call.match.group(1));
            if (note == null) { call.send(404, "[\"Not found.\"]"); return; }
            JSONArray all = notes(stub);
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i) == note) { all.remove(i); break; }
            call.send(200, "[true]");
        });
        stub.route("GET", "annotations/(\\d+)/image", call -> {
            JSONObject note = own(stub, call.uid, call.match.group(1));
            if (note == null || note.optString("image").isEmpty()) { call.send(404, "[\"Not found.\"]"); return; }
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(note.getString("image"));
            call.exchange.getResponseHeaders().set("Content-Type", "image/png");
            call.exchange.sendResponseHeaders(200, bytes.length);
            try (java.io.OutputStream out = call.exchange.getResponseBody()) { out.write(bytes); }
        });
        stub.route("GET", "notes/(\\d+)/loadUsersNote/(\\d+)", call -> {
            JSONObject note = own(stub, call.uid, call.match.group(1));
            String gid = call.match.group(2);
            JSONObject group = stub.findGroup(gid);
            if (note == null || group == null || !inGroup(stub.findUser(call.uid), gid)) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray users = new JSONArray();
            JSONArray allUsers = stub.data().optJSONArray("users");
            for (int i = 0; allUsers != null && i < allUsers.length(); i++) {
                JSONObject u = allUsers.getJSONObject(i);
                if (u.optString("uid").equals(call.uid) || !inGroup(u, gid)) continue;
                users.put(new JSONObject().put("uid", u.getString("uid"))
                        .put("user_name", (u.optString("firstname") + " " + u.optString("lastname")).trim()));
            }
            JSONArray teams = new JSONArray();
            JSONArray allTeams = stub.data().optJSONArray("teams");
            for (int i = 0; allTeams != null && i < allTeams.length(); i++) {
                if (allTeams.getJSONObject(i).optString("gid").equals(gid)) teams.put(allTeams.getJSONObject(i));
            }
            call.send(200, new JSONObject().put("users", users).put("teams", teams).toString());
        });
    }

    /** The notes of every user, kept in the state under "annotations". */
    static JSONArray notes(BackendStub stub) throws JSONException {
        if (stub.data().optJSONArray("annotations") == null) stub.data().put("annotations", new JSONArray());
        return stub.data().getJSONArray("annotations");
    }

    /** The user's note with that nid, or null. */
    private static JSONObject own(BackendStub stub, String uid, String nid) throws JSONException {
        JSONArray all = notes(stub);
        for (int i = 0; uid != null && i < all.length(); i++) {
            JSONObject note = all.getJSONObject(i);
            if (note.optString("nid").equals(nid) && note.optString("uid").equals(uid)) return note;
        }
        return null;
    }

    private static JSONObject answer(BackendStub stub, JSONObject note) throws JSONException {
        JSONObject group = stub.findGroup(note.optString("group_id"));
        return new JSONObject().put("changed", note.getString("changed"))
                .put("share_note", group != null && group.optBoolean("can_share_notes"));
    }

    private static String nextNid(BackendStub stub) throws JSONException {
        long max = 900;
        JSONArray all = notes(stub);
        for (int i = 0; i < all.length(); i++) max = Math.max(max, all.getJSONObject(i).optLong("nid"));
        return String.valueOf(max + 1);
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** Whether the document belongs to one of the user's groups. */
    private static boolean readable(BackendStub stub, String uid, String fid) throws JSONException {
        JSONArray docs = stub.data().optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (doc.optString("nid").equals(fid)) return inGroup(stub.findUser(uid), doc.optString("gid"));
        }
        return false;
    }

    private static boolean inGroup(JSONObject user, String gid) {
        JSONArray groups = user == null ? null : user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.optString(i).equals(gid)) return true;
        return false;
    }
}
