// Stand-in endpoints of the viewer's signatures, print log and the user's notes: the
// user's saved signatures (signatures, signature, signature/<id>, the image at
// signature/<id>/image), sealing a document with placed signatures (signature_seal_pdf: answers the
// document's file as base64 and marks it signed by the user), the print log (log/node_printed),
// the user's notes on documents (annotations?files_nids=[a;b]&count=n[&last_received_nid=n]
// [&containing_text=t], and for the notes sync ?type=sync[&files_nids=[a;b]] and ?nids=[a;b]) and
// the purge of the user's notes (annotations/purge). Answers come from "signatures", "documents"
// and "annotations" (AnnotationsApi's notes) in the state; a seal is kept in the document's
// "signed_by" and "seals", a print in "node_prints".
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;

final class ViewerToolsApi {
    private ViewerToolsApi() {}

    static void register(BackendStub stub) {
        stub.route("GET", "signatures", call -> {
            if (call.uid == null) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray out = new JSONArray();
            for (JSONObject s : list(stub, "signatures")) {
                if (s.optString("uid").equals(call.uid)) out.put(new JSONObject().put("sign_id", s.getInt("sign_id"))
                        .put("sign_image", "api/app_service/signature/" + s.getInt("sign_id") + "/image"));
            }
            call.send(200, out.toString());
        });
        stub.route("GET", "signature/(\\d+)/image", call -> {
            JSONObject s = signature(stub, call.uid, call.match.group(1));
            if (s == null) { call.send(404, "[\"Not found.\"]"); return; }
            byte[] bytes = Base64.getMimeDecoder().decode(s.getString("image"));
            call.exchange.getResponseHeaders().set("Content-Type", "image/png");
            call.exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = call.exchange.getResponseBody()) { out.write(bytes); }
        });
        stub.route("POST", "signature", call -> {
            String image = call.body.optString("sign_image");
            if (call.uid == null || image.isEmpty()) { call.send(406, "[\"sign_image is required.\"]"); return; }
            int id = 1;
            for (JSONObject s : list(stub, "signatures")) id = Math.max(id, s.getInt("sign_id") + 1);
            array(stub, "signatures").put(new JSONObject().put("sign_id", id).put("uid", call.uid).put("image", image));
            call.send(200, new JSONObject().put("sign_id", id).toString());
        });
        stub.route("DELETE", "signature/(\\d+)", call -> {
            JSONObject s = signature(stub, call.uid, call.match.group(1));
            if (s == null) { call.send(404, "[\"Not found.\"]"); return; }
            JSONArray all = array(stub, "signatures");
            for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i) == s) all.remove(i);
            call.send(200, "[true]");
        });
        stub.route("POST", "signature_seal_pdf", call -> {
            JSONObject doc = document(stub, call.body.optString("file_id"));
            JSONArray placed = call.body.optJSONArray("signatures");
            boolean pending = doc != null && doc.optBoolean("can_sign") && !has(doc.optJSONArray("signed_by"), call.uid);
            File file = doc == null ? null : new File(stub.dataDir(), doc.optString("file"));
            if (!pending || placed == null || placed.length() == 0 || !file.isFile()) { call.send(403, "[\"Access denied.\"]"); return; }
            for (int i = 0; i < placed.length(); i++) {
                if (signature(stub, call.uid, placed.getJSONObject(i).optString("sign_id")) == null) { call.send(406, "[\"Unknown signature.\"]"); return; }
            }
            if (doc.optJSONArray("signed_by") == null) doc.put("signed_by", new JSONArray());
            doc.getJSONArray("signed_by").put(call.uid);
            if (doc.optJSONArray("seals") == null) doc.put("seals", new JSONArray());
            doc.getJSONArray("seals").put(new JSONObject().put("uid", call.uid).put("signatures", placed));
            call.send(200, Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        });
        stub.route("POST", "log/node_printed", call -> {
            String nid = call.body.optString("nid");
            if (call.uid == null || document(stub, nid) == null) { call.send(403, "[\"Access denied.\"]"); return; }
            array(stub, "node_prints").put(new JSONObject().put("nid", nid).put("uid", call.uid));
            call.send(200, "[true]");
        });
        stub.route("GET", "annotations", call -> {
            if (call.uid == null) { call.send(403, "[\"Access denied.\"]"); return; }
            // files_nids=[a;b] and nids=[a;b] narrow the user's notes; count and last_received_nid page them;
            // type=sync answers only their footprints (nid, file_nid, changed) for the notes sync.
            String files = call.query("files_nids"), nids = call.query("nids"), last = call.query("last_received_nid");
            boolean sync = "sync".equals(call.query("type"));
            String text = call.query("containing_text");
            int count = call.query("count") == null ? Integer.MAX_VALUE : Integer.parseInt(call.query("count"));
            JSONArray out = new JSONArray();
            boolean after = last == null || last.isEmpty();
            JSONArray all = AnnotationsApi.notes(stub);
            for (int i = 0; i < all.length() && out.length() < count; i++) {
                JSONObject n = all.getJSONObject(i);
                if (!n.optString("uid").equals(call.uid) || !listed(files, n.optString("fid")) || !listed(nids, n.optString("nid"))) continue;
                if (text != null && !n.optString("text").contains(text)) continue;
                if (!after) { after = n.optString("nid").equals(last); continue; }
                JSONObject group = stub.findGroup(n.optString("group_id"));
                if (sync) { out.put(new JSONObject().put("nid", n.optString("nid")).put("file_nid", n.optString("fid")).put("changed", n.optString("changed"))); continue; }
                out.put(new JSONObject().put("nid", n.optString("nid")).put("file_nid", n.optString("fid"))
                        .put("image_path", n.optString("image").isEmpty() ? "" : "api/app_service/annotations/" + n.optString("nid") + "/image")
                        .put("shareable", group != null && group.optBoolean("can_share_notes") ? 1 : 0).put("sharer_username", "")
                        .put("group_id", n.optString("group_id")).put("content", n.optString("text"))
                        .put("type", n.optString("note_type")).put("page", n.optString("page"))
                        .put("x", n.optString("x")).put("y", n.optString("y")).put("xp", n.optString("xp")).put("yp", n.optString("yp"))
                        .put("relative_width", n.optString("relative_width")).put("changed", n.optString("changed")));
            }
            call.send(200, out.toString());
        });
        stub.route("DELETE", "annotations/purge", call -> {
            if (call.uid == null) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONArray all = AnnotationsApi.notes(stub);
            for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).optString("uid").equals(call.uid)) all.remove(i);
            call.send(200, new JSONObject().put("type", "purge").put("id", "").toString());
        });
    }

    private static JSONArray array(BackendStub stub, String key) throws JSONException {
        if (!stub.data().has(key)) stub.data().put(key, new JSONArray());
        return stub.data().getJSONArray(key);
    }

    private static java.util.List<JSONObject> list(BackendStub stub, String key) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray all = array(stub, key);
        for (int i = 0; i < all.length(); i++) out.add(all.getJSONObject(i));
        return out;
    }

    /** The user's signature with that id. */
    private static JSONObject signature(BackendStub stub, String uid, String id) throws JSONException {
        for (JSONObject s : list(stub, "signatures")) {
            if (String.valueOf(s.opt("sign_id")).equals(id) && s.optString("uid").equals(uid)) return s;
        }
        return null;
    }

    private static JSONObject document(BackendStub stub, String nid) throws JSONException {
        for (JSONObject d : list(stub, "documents")) if (d.optString("nid").equals(nid)) return d;
        return null;
    }

    /** Whether the value is one of "[a;b]", or there is no such list. */
    private static boolean listed(String list, String value) {
        if (list == null) return true;
        for (String v : list.replace("[", "").replace("]", "").split(";")) if (v.trim().equals(value)) return true;
        return false;
    }

    private static boolean has(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) if (values.optString(i).equals(value)) return true;
        return false;
    }
}
