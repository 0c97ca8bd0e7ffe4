// Stand-in endpoints of search and push notifications: the global search
// (solr/search?keys=&page=[&group_filter=[..]]) over the documents and the tools ("tools": polls,
// surveys, announcements) of the user's groups, ten hits a page; and the device's push token,
// registered (push_notifications/) and dropped (push_notifications/<token>), kept in "push_tokens".
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SearchApi {
    private SearchApi() {}

    static final int PAGE = 10;

    static void register(BackendStub stub) {
        stub.route("GET", "solr/search", call -> {
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            String keys = call.query("keys");
            if (user == null || keys == null) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray groups = user.optJSONArray("groups");
            String filter = call.query("group_filter");
            JSONArray only = filter == null ? null : new JSONArray(filter);
            List<JSONObject> hits = new ArrayList<>();
            for (String list : new String[] {"documents", "tools"}) {
                JSONArray all = stub.data().optJSONArray(list);
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject node = all.getJSONObject(i);
                    String gid = node.optString("gid");
                    if (contains(groups, gid) && (only == null || contains(only, gid)) && matches(node, keys)) hits.add(node);
                }
            }
            int page = Integer.parseInt(call.query("page") == null ? "0" : call.query("page"));
            JSONObject out = new JSONObject().put("total", hits.size());
            for (int i = page * PAGE, n = 0; i < hits.size() && n < PAGE; i++, n++) out.put(String.valueOf(n), hit(stub, hits.get(i), keys, call.uid));
            call.send(200, out.toString());
        });
        stub.route("POST", "push_notifications/", call -> {
            String token = call.body.optString("token");
            if (call.uid == null || token.isEmpty()) { call.send(403, "[\"Access denied.\"]"); return; }
            if (stub.data().optJSONArray("push_tokens") == null) stub.data().put("push_tokens", new JSONArray());
            stub.data().getJSONArray("push_tokens").put(new JSONObject().put("uid", call.uid).put("token", token)
                    .put("type", call.body.optString("type")).put("language", call.body.optString("language")));
            call.send(200, "[true]");
        });
        stub.route("DELETE", "push_notifications/([^/]+)", call -> {
            JSONArray tokens = stub.data().optJSONArray("push_tokens");
            if (call.uid == null) { call.send(403, "[\"Access denied.\"]"); return; }
            for (int i = tokens == null ? -1 : tokens.length() - 1; i >= 0; i--) {
                if (tokens.getJSONObject(i).optString("token").equals(call.match.group(1))) tokens.remove(i);
            }
            call.send(200, "[true]");
        });
    }

    /** Every word of the keys is in the title or the text. */
    private static boolean matches(JSONObject node, String keys) {
        String text = (node.optString("title") + " " + node.optString("body")).toLowerCase(Locale.ROOT);
        for (String word : keys.toLowerCase(Locale.ROOT).split("\\s+")) if (!text.contains(word)) return false;
        return true;
    }

    private static JSONObject hit(BackendStub stub, JSONObject node, String keys, String uid) throws JSONException {
        boolean document = node.has("file");
        String body = node.optString("body", node.optString("title"));
        int at = Math.max(0, body.toLowerCase(Locale.ROOT).indexOf(keys.split("\\s+")[0].toLowerCase(Locale.ROOT)));
        JSONObject group = stub.findGroup(node.optString("gid"));
        JSONObject out = new JSONObject()
                .put("nid", node.getString("nid"))
                .put("name", node.optString("author"))
                .put("changed", node.optString("changed"))
                .put("bundle", document ? "document" : node.optString("type"))
                .put("can_sign", node.optBoolean("can_sign") && !contains(node.optJSONArray("signed_by"), uid))
                .put("print_file", node.optBoolean("can_print", true) ? 1 : 0);
        if (document) out.put("lb_filepath", "api/app_service/pdf/" + node.getString("nid") + "/file").put("lb_filemime", node.optString("mime_type"));
        return new JSONObject()
                .put("title", node.optString("title"))
                .put("snippet", body.substring(at, Math.min(body.length(), at + 120)))
                .put("node", out)
                .put("group", new JSONObject().put("group_title", group == null ? "" : group.optString("title")));
    }

    private static boolean contains(JSONArray ids, String id) {
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optString(i).equals(id)) return true;
        return false;
    }
}
