// Stand-in endpoints of the documentation area: a group's folder tree with its smart
// folders (documentation/<gid>), a folder's documents (documentation/<gid>/getTermDocuments/<tid>),
// the count awaiting my signature (signature_pending_document), a document's link (pdf/<nid>) and
// its bytes (pdf/<nid>/file, read from the file the document names next to the data file), and the
// view log (log/node_viewed). Answers come from "folders", "smart_folders" and "documents" in the
// state; a view is kept in the document's "viewed_by" and in "node_views".
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class DocumentsApi {
    private DocumentsApi() {}

    static void register(BackendStub stub) {
        stub.route("GET", "documentation/(\\d+)", call -> {
            String gid = call.match.group(1);
            if (!member(stub, call.uid, gid)) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray tree = new JSONArray();
            JSONArray smart = stub.data().optJSONArray("smart_folders");
            for (int i = 0; smart != null && i < smart.length(); i++) tree.put(node(smart.getString(i), smart.getString(i), null));
            for (JSONObject folder : folders(stub, gid, "")) tree.put(subtree(stub, gid, folder));
            call.send(200, tree.toString());
        });
        stub.route("GET", "documentation/(\\d+)/getTermDocuments/([^/]+)", call -> {
            String gid = call.match.group(1), tid = call.match.group(2);
            if (!member(stub, call.uid, gid)) { call.send(403, "[\"Access denied.\"]"); return; }
            List<JSONObject> docs = new ArrayList<>();
            for (JSONObject doc : documents(stub, gid)) {
                boolean in;
                if (tid.contains("favorite")) in = has(doc, "favorite_of", call.uid);
                else if (tid.contains("signature")) in = pendingSignature(doc, call.uid);
                else if (tid.contains("unread")) in = !has(doc, "viewed_by", call.uid);
                else in = tid.contains("recent") || doc.optString("tid").equals(tid);
                if (in) docs.add(doc);
            }
            // Recent: the newest five, newest first.
            if (tid.contains("recent")) {
                docs.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
                if (docs.size() > 5) docs = docs.subList(0, 5);
            }
            JSONArray out = new JSONArray();
            for (JSONObject doc : docs) out.put(listed(stub, doc, call.uid));
            call.send(200, out.toString());
        });
        stub.route("GET", "signature_pending_document", call -> {
            String gid = call.query("group_id");
            if (!member(stub, call.uid, gid)) { call.send(403, "[\"Access denied.\"]"); return; }
            int count = 0;
            for (JSONObject doc : documents(stub, gid)) if (pendingSignature(doc, call.uid)) count++;
            call.send(200, new JSONObject().put("data", new JSONObject().put("length", count)).toString());
        });
        stub.route("GET", "pdf/(\\d+)", call -> {
            JSONObject doc = readable(stub, call.uid, call.match.group(1));
            if (doc == null) { call.send(404, "[\"Not found.\"]"); return; }
            call.send(200, new JSONObject().put("pdf_url", fileUrl(doc)).toString());
        });
        stub.route("GET", "pdf/(\\d+)/file", call -> {
            JSONObject doc = readable(stub, call.uid, call.match.group(1));
            File file = doc == null ? null : new File(stub.dataDir(), doc.optString("file"));
            if (file == null || !file.isFile()) { call.send(404, "[\"Not found.\"]"); return; }
            sendBytes(call.exchange, doc.optString("mime_type", "application/octet-stream"), Files.readAllBytes(file.toPath()));
        });
        stub.route("POST", "log/node_viewed", call -> {
            String nid = call.body.optString("nid");
            if (call.uid == null || nid.isEmpty()) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONObject doc = find(stub, nid);
            if (doc != null && !has(doc, "viewed_by", call.uid)) {
                if (doc.optJSONArray("viewed_by") == null) doc.put("viewed_by", new JSONArray());
                doc.getJSONArray("viewed_by").put(call.uid);
            }
            if (stub.data().optJSONArray("node_views") == null) stub.data().put("node_views", new JSONArray());
            stub.data().getJSONArray("node_views").put(new JSONObject().put("nid", nid).put("uid", call.uid));
            call.send(200, "[true]");
        });
    }

    private static JSONObject node(String tid, String title, JSONArray children) throws JSONException {
        JSONObject node = new JSONObject().put("data", new JSONObject().put("title", title).put("attr", new JSONObject().put("tid", tid)));
        return children == null || children.length() == 0 ? node : node.put("children", children);
    }

    private static JSONObject subtree(BackendStub stub, String gid, JSONObject folder) throws JSONException {
        JSONArray children = new JSONArray();
        for (JSONObject child : folders(stub, gid, folder.getString("tid"))) children.put(subtree(stub, gid, child));
        return node(folder.getString("tid"), folder.optString("title"), children);
    }

    private static List<JSONObject> folders(BackendStub stub, String gid, String parent) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = stub.data().optJSONArray("folders");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject f = all.optJSONObject(i);
            if (f.optString("gid").equals(gid) && f.optString("parent").equals(parent)) out.add(f);
        }
        return out;
    }

    private static List<JSONObject> documents(BackendStub stub, String gid) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = stub.data().optJSONArray("documents");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optString("gid").equals(gid)) out.add(all.optJSONObject(i));
        }
        return out;
    }

    static JSONObject find(BackendStub stub, String nid) {
        JSONArray all = stub.data().optJSONArray("documents");
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.optJSONObject(i).optString("nid").equals(nid)) return all.optJSONObject(i);
        }
        return null;
    }

    /** The document when the user belongs to its group. */
    private static JSONObject readable(BackendStub stub, String uid, String nid) throws JSONException {
        JSONObject doc = find(stub, nid);
        return doc != null && member(stub, uid, doc.optString("gid")) ? doc : null;
    }

    /** A document as a folder listing gives it; media carry their file path, PDFs are fetched by pdf/<nid>. */
    private static JSONObject listed(BackendStub stub, JSONObject doc, String uid) throws JSONException {
        File file = new File(stub.dataDir(), doc.optString("file"));
        String mime = doc.optString("mime_type");
        JSONObject out = new JSONObject()
                .put("nid", doc.getString("nid"))
                .put("title", doc.optString("title"))
                .put("mime_type", mime)
                .put("filesize", String.valueOf(file.length()))
                .put("date", doc.optString("date"))
                .put("changed", doc.optString("changed"))
                .put("can_sign", pendingSignature(doc, uid))
                .put("print_file", doc.optBoolean("can_print", true) ? 1 : 0)
                .put("lb_is_new", has(doc, "viewed_by", uid) ? "0" : "1")
                .put("sync_lifetime", doc.optInt("sync_lifetime", 30));
        if (mime.contains("audio") || mime.contains("video")) out.put("path", fileUrl(doc));
        if (doc.has("watermark_hash")) out.put("has_watermark", true).put("watermark_hash", doc.getString("watermark_hash"));
        return out;
    }

    /** A document as the feed's file object gives it. */
    static JSONObject file(BackendStub stub, JSONObject doc) throws JSONException {
        return new JSONObject().put("file_id", doc.getString("nid")).put("file_title", doc.optString("title"))
                .put("file_mime", doc.optString("mime_type")).put("file_size", String.valueOf(new File(stub.dataDir(), doc.optString("file")).length()))
                .put("file_date", doc.optString("date")).put("file_origin", new JSONObject().put("tid", doc.optString("tid")));
    }

    private static String fileUrl(JSONObject doc) throws JSONException {
        return "api/app_service/pdf/" + doc.getString("nid") + "/file";
    }

    private static boolean pendingSignature(JSONObject doc, String uid) {
        return doc.optBoolean("can_sign") && !has(doc, "signed_by", uid);
    }

    private static boolean has(JSONObject doc, String list, String uid) {
        JSONArray ids = doc.optJSONArray(list);
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optString(i).equals(uid)) return true;
        return false;
    }

    private static boolean member(BackendStub stub, String uid, String gid) {
        JSONObject user = uid == null ? null : stub.findUser(uid);
        JSONArray groups = user == null ? null : user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.optString(i).equals(gid)) return true;
        return false;
    }

    private static void sendBytes(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
