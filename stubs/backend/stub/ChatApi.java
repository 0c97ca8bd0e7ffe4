// Stand-in for the chat assistant: the backend's dilichat/sign_context, which opens a
// thread on a document, a meeting or else the group, and the chat server, which the app reaches at
// the chat region's address (BuildConfig.CHAT_URLS, by default this server under /chat/): a thread's
// messages (GET/DELETE chat/threads/<id>), a question with its answer streamed as newline-delimited
// JSON, each line {id, content (the answer so far, markdown), meta:{references:[{file_id,
// page_number}]}} (POST chat/threads/<id>/messages), a rating (POST chat/threads/<id>/messages/<mid>)
// and the thread's start (POST chat/completions/<id>). Chat calls carry the thread's token as Bearer.
// No model: an answer quotes the passages of the thread's context (the entity's title and description,
// a meeting's agenda items, the "pages" of its documents) that share words with the question, or all
// of them; asking again gives the next wording. Threads are kept in "chat_threads" in the state.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class ChatApi {
    private ChatApi() {}

    static void register(BackendStub stub) {
        stub.route("POST", "dilichat/sign_context", call -> {
            String gid = call.body.optString("group_id"), nid = call.body.optString("entity_id");
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            if (user == null || !inGroup(user, gid)) { call.send(403, "[\"Access denied.\"]"); return; }
            JSONObject entity = entity(stub, gid, nid);
            String key = call.uid + "/" + gid + "/" + entity.optString("nid");
            JSONObject threads = threads(stub), thread = null;
            for (java.util.Iterator<String> ids = threads.keys(); ids.hasNext(); ) {
                JSONObject t = threads.getJSONObject(ids.next());
                if (t.optString("key").equals(key)) thread = t;
            }
            if (thread == null) {
                String id = UUID.randomUUID().toString();
                thread = new JSONObject().put("id", id).put("key", key).put("token", UUID.randomUUID().toString())
                        .put("uid", call.uid).put("messages", new JSONArray());
                threads.put(id, thread);
            }
            JSONArray context = new JSONArray().put(new JSONObject().put("group_id", gid)
                    .put("entity_id", entity.optString("nid")).put("entity_type", entity.optString("type")).put("title", entity.optString("title")));
            call.send(200, new JSONObject().put("token", thread.getString("token")).put("threadId", thread.getString("id"))
                    .put("context", context).toString());
        });
        stub.route("GET", "chat/threads/([^/]+)", call -> {
            JSONObject thread = thread(stub, call);
            if (thread == null) return;
            JSONArray messages = thread.getJSONArray("messages");
            // A thread nobody wrote in yet has no body: the app starts it with chat/completions.
            call.send(200, messages.length() == 0 ? "" : new JSONObject().put("messages", messages).toString());
        });
        stub.route("POST", "chat/completions/([^/]+)", call -> {
            JSONObject thread = thread(stub, call);
            if (thread == null) return;
            thread.put("started", true);
            call.send(200, new JSONObject().put("id", thread.getString("id")).put("messages", thread.getJSONArray("messages")).toString());
        });
        stub.route("DELETE", "chat/threads/([^/]+)", call -> {
            JSONObject thread = thread(stub, call);
            if (thread == null) return;
            thread.put("messages", new JSONArray());
            call.send(200, "[true]");
        });
        stub.route("POST", "chat/threads/([^/]+)/messages", call -> {
            JSONObject thread = thread(stub, call);
            if (thread == null) return;
            String question = call.body.getJSONObject("message").optString("content");
            JSONObject context = call.body.getJSONArray("context").getJSONObject(0);
            JSONArray messages = thread.getJSONArray("messages");
            int asked = 0;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.optString("role").equals("user") && m.optString("content").equals(question)) asked++;
            }
            messages.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("role", "user").put("content", question));
            answer(stub, call.exchange, thread, context, question, asked);
        });
        stub.route("POST", "chat/threads/([^/]+)/messages/([^/]+)", call -> {
            JSONObject thread = thread(stub, call);
            if (thread == null) return;
            JSONArray messages = thread.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (!m.optString("id").equals(call.match.group(2)) || !m.optString("role").equals("ai")) continue;
                m.put("feedback", new JSONObject().put("score", call.body.optString("score"))
                        .put("description", call.body.optString("description")).put("category", call.body.optString("category")));
                call.send(200, new JSONObject().put("id", m.getString("id")).put("feedback", m.getJSONObject("feedback")).toString());
                return;
            }
            call.send(404, "{\"error\":\"No such message.\"}");
        });
    }

    /** The thread the path names, when the request carries its token; otherwise answers 404 or 401 and returns null. */
    private static JSONObject thread(BackendStub stub, BackendStub.Call call) throws IOException, JSONException {
        JSONObject thread = threads(stub).optJSONObject(call.match.group(1));
        String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (thread == null) call.send(404, "{\"error\":\"No such thread.\"}");
        else if (!("Bearer " + thread.getString("token")).equals(auth)) call.send(401, "{\"error\":\"Invalid token.\"}");
        else return thread;
        return null;
    }

    private static JSONObject threads(BackendStub stub) throws JSONException {
        if (!stub.data().has("chat_threads")) stub.data().put("chat_threads", new JSONObject());
        return stub.data().getJSONObject("chat_threads");
    }

    /** The document or meeting with that nid in the group, or else the group itself, with its "type". */
    private static JSONObject entity(BackendStub stub, String gid, String nid) throws JSONException {
        for (String[] kind : new String[][] {{"documents", "gid", "document"}, {"meetings", "group_id", "meeting"}}) {
            JSONArray all = stub.data().optJSONArray(kind[0]);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (e.optString("nid").equals(nid) && e.optString(kind[1]).equals(gid)) return new JSONObject(e.toString()).put("type", kind[2]);
            }
        }
        return new JSONObject(stub.findGroup(gid).toString()).put("type", "group");
    }

    /** A passage of the context: its text and, for a document's page, where it stands. */
    private static final class Passage {
        final String text, fileId;
        final int page;

        Passage(String text, String fileId, int page) {
            this.text = text;
            this.fileId = fileId;
            this.page = page;
        }
    }

    private static List<Passage> passages(BackendStub stub, JSONObject context) throws JSONException {
        JSONObject e = entity(stub, context.optString("group_id"), context.optString("entity_id"));
        List<Passage> out = new ArrayList<>();
        switch (e.getString("type")) {
            case "document":
                document(stub, e.getString("nid"), out);
                break;
            case "meeting":
                if (!e.optString("description").isEmpty()) out.add(new Passage(e.optString("description"), null, 0));
                agenda(stub, e.optJSONArray("agenda"), out);
                break;
            default:
                JSONArray meetings = stub.data().optJSONArray("meetings");
                for (int i = 0; meetings != null && i < meetings.length(); i++) {
                    JSONObject m = meetings.getJSONObject(i);
                    if (m.optString("group_id").equals(e.optString("nid"))) out.add(new Passage(m.optString("title") + ": " + m.optString("description"), null, 0));
                }
        }
        return out;
    }

    private static void agenda(BackendStub stub, JSONArray items, List<Passage> out) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject cat = item.optJSONObject("category");
            if (cat != null) out.add(new Passage(cat.optString("cat_title") + (cat.optString("cat_description").isEmpty() ? "" : " - " + cat.optString("cat_description")), null, 0));
            if (!item.optString("doc_id").isEmpty()) document(stub, item.getString("doc_id"), out);
            agenda(stub, item.optJSONArray("children"), out);
        }
    }

    private static void document(BackendStub stub, String nid, List<Passage> out) throws JSONException {
        JSONArray all = stub.data().optJSONArray("documents");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject doc = all.getJSONObject(i);
            if (!doc.optString("nid").equals(nid)) continue;
            JSONArray pages = doc.optJSONArray("pages");
            if (pages == null) out.add(new Passage(doc.optString("title"), nid, 0));
            for (int p = 0; pages != null && p < pages.length(); p++) out.add(new Passage(pages.getString(p), nid, p));
        }
    }

    private static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.length() > 3) out.add(w);
        return out;
    }

    /** Streams the answer line by line, then keeps it in the thread. */
    private static void answer(BackendStub stub, com.sun.net.httpserver.HttpExchange exchange, JSONObject thread, JSONObject context,
                               String question, int variant) throws IOException, JSONException {
        List<Passage> all = passages(stub, context), chosen = new ArrayList<>();
        Set<String> asked = words(question);
        for (Passage p : all) {
            Set<String> shared = words(p.text);
            shared.retainAll(asked);
            if (!shared.isEmpty()) chosen.add(p);
        }
        if (chosen.isEmpty()) chosen = all;
        String id = UUID.randomUUID().toString();
        StringBuilder content = new StringBuilder(variant % 2 == 0
                ? "From **" + context.optString("title") + "**:\n\n"
                : "In **" + context.optString("title") + "** (wording " + (variant + 1) + "):\n\n");
        JSONArray references = new JSONArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chosen.size(); i++) {
                Passage p = chosen.get(i);
                content.append(variant % 2 == 0 ? "- " : (i + 1) + ". ").append(p.text).append('\n');
                if (p.fileId != null) references.put(new JSONObject().put("file_id", p.fileId).put("page_number", p.page));
                JSONObject line = new JSONObject().put("id", id).put("content", content.toString())
                        .put("meta", new JSONObject().put("references", references));
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        thread.getJSONArray("messages").put(new JSONObject().put("id", id).put("role", "ai").put("content", content.toString())
                .put("meta", new JSONObject().put("references", references)));
    }

    private static boolean inGroup(JSONObject user, String gid) {
        JSONArray groups = user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.optString(i).equals(gid)) return true;
        return false;
    }
}
