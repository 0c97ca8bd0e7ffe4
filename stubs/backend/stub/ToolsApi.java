// Stand-in endpoints of the tools: a group's polls, surveys and announcements
// (group/<gid>/nodes?filter=<type>[&answering_status=notAnswered], reached through GroupApi's route),
// one tool (node/<nid>), its comments (node/<nid>/comments) and a new comment (comment), and the
// server's web forms the app opens in its web view: create (<lang>/node/<gid>/announcement/create,
// <lang>/node/add/<poll|survey>?og_group_ref=<gid>) and edit (<lang>/node/<nid>/<type>/edit), with
// the files a tool links (<lang>/tool_files/<nid>/<name>). Answers come from the entries of "tools"
// ({nid, gid, type, title, body, author, changed, upload, comments [{cid, uid, body, changed}]}); a
// comment or a posted form changes them. Web pages are routed as "page:<path>" (BackendStub.handle).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ToolsApi {
    private ToolsApi() {}

    static void register(BackendStub stub) {
        stub.route("GET", "node/(\\d+)", call -> {
            JSONObject tool = visible(stub, call, call.match.group(1));
            if (tool == null) { call.send(403, "[\"Access denied.\"]"); return; }
            call.send(200, node(stub, tool, call.uid).toString());
        });
        stub.route("GET", "node/(\\d+)/comments", call -> {
            JSONObject tool = visible(stub, call, call.match.group(1));
            if (tool == null) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray out = new JSONArray();
            JSONArray comments = tool.optJSONArray("comments");
            for (int i = 0; comments != null && i < comments.length(); i++) {
                JSONObject c = comments.getJSONObject(i);
                out.put(new JSONObject().put("cid", c.getString("cid")).put("name", name(stub.findUser(c.optString("uid"))))
                        .put("changed", c.optString("changed")).put("new", c.optString("uid").equals(call.uid) ? 0 : 1)
                        .put("comment_body", und(c.optString("body"))));
            }
            call.send(200, out.toString());
        });
        stub.route("POST", "comment", call -> {
            JSONObject tool = visible(stub, call, call.body.optString("nid"));
            JSONArray und = call.body.optJSONObject("comment_body") == null ? null : call.body.getJSONObject("comment_body").optJSONArray("und");
            String text = und == null || und.optJSONObject(0) == null ? "" : und.getJSONObject(0).optString("value").trim();
            if (tool == null) { call.send(403, "[\"Access denied.\"]"); return; }
            if (text.isEmpty()) { call.send(406, "[\"Comment field is required.\"]"); return; }
            if (tool.optJSONArray("comments") == null) tool.put("comments", new JSONArray());
            String cid = String.valueOf(1000 + count(stub));
            tool.getJSONArray("comments").put(new JSONObject().put("cid", cid).put("uid", call.uid).put("body", text)
                    .put("changed", String.valueOf(System.currentTimeMillis() / 1000)));
            call.send(200, new JSONObject().put("cid", cid).put("uri", stub.baseUrl() + "api/app_service/comment/" + cid).toString());
        });
        stub.route("GET", "page:node/(\\d+)/announcement/create", call -> form(stub, call, call.match.group(1), "announcement", null));
        stub.route("GET", "page:node/add/(poll|survey)", call -> form(stub, call, call.query("og_group_ref"), call.match.group(1), null));
        stub.route("GET", "page:node/(\\d+)/(?:(?:survey|vote|announcement)/)?edit", call -> {
            JSONObject tool = visible(stub, call, call.match.group(1));
            if (tool == null) { page(call, 403, "<p>Access denied.</p>"); return; }
            form(stub, call, tool.getString("gid"), tool.getString("type"), tool);
        });
        stub.route("POST", "page:node/(\\d+)/announcement/create|page:node/add/(poll|survey)|page:node/(\\d+)/(?:(?:survey|vote|announcement)/)?edit", call -> {
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            String title = call.body.optString("title").trim();
            if (user == null) { page(call, 403, "<p>Access denied.</p>"); return; }
            if (title.isEmpty()) { page(call, 406, "<p class=\"error\">Title field is required.</p>"); return; }
            JSONObject tool = call.match.group(3) == null ? null : visible(stub, call, call.match.group(3));
            if (tool == null) {
                String gid = call.match.group(1) != null ? call.match.group(1) : call.query("og_group_ref");
                if (gid == null || !inGroup(user, gid)) { page(call, 403, "<p>Access denied.</p>"); return; }
                if (stub.data().optJSONArray("tools") == null) stub.data().put("tools", new JSONArray());
                tool = new JSONObject().put("nid", String.valueOf(900 + count(stub))).put("gid", gid)
                        .put("type", call.match.group(2) != null ? call.match.group(2) : "announcement").put("author", name(user));
                stub.data().getJSONArray("tools").put(tool);
            }
            tool.put("title", title).put("body", call.body.optString("body")).put("changed", String.valueOf(System.currentTimeMillis() / 1000));
            page(call, 200, "<p>" + tool.getString("title") + " has been saved.</p><a href=\"homepage\">OK</a>");
        });
        stub.route("GET", "page:tool_files/(\\d+)/([^/]+)", call -> {
            JSONObject tool = visible(stub, call, call.match.group(1));
            File file = new File(stub.dataDir(), call.match.group(2));
            if (tool == null || !call.match.group(2).equals(tool.optString("upload")) || !file.isFile()) { page(call, 404, "<p>Not found.</p>"); return; }
            byte[] bytes = Files.readAllBytes(file.toPath());
            call.exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            call.exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = call.exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** group/<gid>/nodes?filter=<poll|survey|announcement>: the group's tools of that type, newest first. */
    static void list(BackendStub stub, BackendStub.Call call) throws IOException, JSONException {
        String gid = call.match.group(1);
        String type = call.query("filter");
        boolean notAnswered = "notAnswered".equals(call.query("answering_status"));
        JSONArray out = new JSONArray();
        JSONArray tools = stub.data().optJSONArray("tools");
        for (int i = 0; tools != null && i < tools.length(); i++) {
            JSONObject t = tools.getJSONObject(i);
            if (!t.optString("gid").equals(gid) || !t.optString("type").equals(type)) continue;
            if (notAnswered && t.optJSONObject("ballots") != null && t.getJSONObject("ballots").has(call.uid)) continue;
            JSONObject entry = new JSONObject().put("nid", t.getString("nid")).put("title", t.optString("title"))
                    .put("date", t.optString("changed")).put("author", new JSONObject().put("user_name", t.optString("author")))
                    .put("is_new", false).put("sync_lifetime", 30);
            if (type.equals("survey")) entry.put("percentage_answered", t.optInt("percentage_answered")).put("is_opened", t.optBoolean("is_opened", true));
            out.put(entry);
        }
        call.send(200, out.toString());
    }

    /** The tool as node/<nid> gives it: title, author, body, uploads, comment count (and a survey's form). */
    private static JSONObject node(BackendStub stub, JSONObject t, String uid) throws JSONException {
        JSONObject out = new JSONObject().put("nid", t.getString("nid")).put("type", t.optString("type"))
                .put("title", t.optString("title")).put("changed", t.optString("changed"))
                .put("author", new JSONObject().put("user_name", t.optString("author")))
                .put("body", new JSONObject().put("und", und(t.optString("body")).getJSONArray("und")))
                .put("comment_count", t.optJSONArray("comments") == null ? 0 : t.getJSONArray("comments").length());
        JSONArray uploads = new JSONArray();
        if (t.has("upload")) {
            uploads.put(new JSONObject().put("fid", t.getString("nid") + "1").put("filename", t.getString("upload"))
                    .put("description", t.getString("upload")).put("filemime", "application/pdf")
                    .put("path", stub.baseUrl() + "tool_files/" + t.getString("nid") + "/" + t.getString("upload"))
                    .put("timestamp", t.optString("changed")));
        }
        out.put("upload", new JSONObject().put("und", uploads));
        if (t.has("choices")) VotesApi.poll(stub, t, uid, out);
        if (t.optJSONObject("webform") != null) {
            String sid = "";
            JSONArray all = stub.data().optJSONArray("submissions");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                if (s.optString("nid").equals(t.getString("nid")) && s.optString("uid").equals(uid)) sid = s.optString("sid");
            }
            out.put("webform", new JSONObject().put("components", t.getJSONObject("webform")).put("status", "1").put("user_last_sid", sid));
        }
        return out;
    }

    /** The server's form for a tool of the type in the group (filled in with the tool when editing). */
    private static void form(BackendStub stub, BackendStub.Call call, String gid, String type, JSONObject tool) throws IOException, JSONException {
        JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
        if (user == null || gid == null || !inGroup(user, gid)) { page(call, 403, "<p>Access denied.</p>"); return; }
        String title = tool == null ? "" : tool.optString("title");
        String body = tool == null ? "" : tool.optString("body");
        page(call, 200, "<header>" + stub.findGroup(gid).optString("title") + "</header>"
                + "<form method=\"post\" enctype=\"application/x-www-form-urlencoded\"><h1>" + (tool == null ? "Create " : "Edit ") + type + "</h1>"
                + "<input name=\"title\" value=\"" + title.replace("\"", "&quot;") + "\"><textarea name=\"body\">" + body + "</textarea>"
                + "<input type=\"file\" name=\"files[upload]\"><input type=\"submit\" value=\"Save\"></form>");
    }

    private static void page(BackendStub.Call call, int status, String html) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><title>Board</title></head><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
        call.exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        call.exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = call.exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A form's fields (application/x-www-form-urlencoded) or a JSON body, as a JSON object. */
    static JSONObject form(String body) throws JSONException {
        if (body.isEmpty() || body.trim().startsWith("{")) return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject out = new JSONObject();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** The tool, when it is in a group of the session's user. */
    private static JSONObject visible(BackendStub stub, BackendStub.Call call, String nid) throws JSONException {
        JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
        JSONArray tools = stub.data().optJSONArray("tools");
        for (int i = 0; user != null && tools != null && i < tools.length(); i++) {
            JSONObject t = tools.getJSONObject(i);
            if (t.optString("nid").equals(nid) && inGroup(user, t.optString("gid"))) return t;
        }
        return null;
    }

    private static int count(BackendStub stub) throws JSONException {
        int n = 0;
        JSONArray tools = stub.data().optJSONArray("tools");
        for (int i = 0; tools != null && i < tools.length(); i++) {
            n++;
            JSONArray c = tools.getJSONObject(i).optJSONArray("comments");
            n += c == null ? 0 : c.length();
        }
        return n;
    }

    private static JSONObject und(String text) throws JSONException {
        return new JSONObject().put("und", new JSONArray().put(new JSONObject().put("value", text).put("safe_value", text)));
    }

    private static boolean inGroup(JSONObject user, String gid) throws JSONException {
        JSONArray groups = user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.getString(i).equals(gid)) return true;
        return false;
    }

    private static String name(JSONObject user) {
        return user == null ? "" : user.optString("firstname") + " " + user.optString("lastname");
    }
}
