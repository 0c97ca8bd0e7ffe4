// Stand-in endpoints of votes, proxies, attendance and survey answers: my attendance
// for a meeting (meetings/quorum), a ballot on a vote and its withdrawal (vote/, vote/<vote nid>),
// the members I may give my proxy to for a meeting's votes and giving or revoking it
// (vote/<meeting nid>/grantable_proxy_users/, grant_proxy/, revoke_proxy/), and my survey
// submission (webform_submission/<nid>[/<sid>]). Answers come from the stand-in's state: the
// meeting's "attendance", the entries of "votes" (their "ballots" map a uid to a choice id),
// "proxies" ({meeting, giver, receiver, date}), the polls of "tools" (with "choices" and "ballots"), and "submissions" ({sid, nid, uid, draft, submitted,
// data}); a survey's form is the "webform" of its entry in "tools". A meeting's agenda shows each
// vote it names (lb_vote {vote_nid}) as the session's user sees it (agenda()).
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VotesApi {
    private VotesApi() {}

    static void register(BackendStub stub) {
        stub.route("POST", "meetings/quorum", call -> {
            JSONObject m = find(stub, "meetings", call.body.optString("nid"));
            String quorum = call.body.optString("quorum");
            if (call.uid == null) { call.send(403, "[\"Access denied.\"]"); return; }
            if (m == null || !quorum.matches("present|proxy|absent|distant")) { call.send(406, "[\"Invalid quorum.\"]"); return; }
            if (m.optJSONObject("attendance") == null) m.put("attendance", new JSONObject());
            m.getJSONObject("attendance").put(call.uid, quorum);
            call.send(200, "[true]");
        });
        stub.route("POST", "vote/", call -> {
            JSONObject vote = vote(stub, call.body.optString("node_id"));
            String choice = call.body.optString("choice");
            if (vote == null || call.uid == null) { call.send(404, "[\"Not found.\"]"); return; }
            if (!state(stub, vote, call.uid).getBoolean("vote_user_can_vote") || !hasChoice(vote, choice)) {
                call.send(406, "[\"You cannot vote.\"]");
                return;
            }
            ballots(vote).put(call.uid, choice);
            call.send(200, state(stub, vote, call.uid).toString());
        });
        stub.route("DELETE", "vote/(\\d+)", call -> {
            JSONObject vote = vote(stub, call.match.group(1));
            if (vote == null || call.uid == null) { call.send(404, "[\"Not found.\"]"); return; }
            if (!state(stub, vote, call.uid).getBoolean("vote_user_can_cancel")) { call.send(406, "[\"Nothing to cancel.\"]"); return; }
            ballots(vote).remove(call.uid);
            call.send(200, state(stub, vote, call.uid).toString());
        });
        stub.route("GET", "vote/(\\d+)/grantable_proxy_users/", call -> {
            JSONObject m = find(stub, "meetings", call.match.group(1));
            if (m == null || call.uid == null) { call.send(404, "[\"Not found.\"]"); return; }
            // Members of the meeting's group other than me who have not given their own proxy.
            JSONObject out = new JSONObject();
            JSONArray users = stub.data().optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                String uid = u.getString("uid");
                if (uid.equals(call.uid) || !inGroup(u, m.optString("group_id")) || proxy(stub, m.getString("nid"), uid) != null) continue;
                out.put("u" + uid, new JSONObject().put("user_name", name(u)).put("user_id", uid));
            }
            call.send(200, out.toString());
        });
        stub.route("POST", "vote/(\\d+)/grant_proxy/", call -> {
            JSONObject m = find(stub, "meetings", call.match.group(1));
            JSONObject receiver = stub.findUser(call.body.optString("receiver_id", "-"));
            if (m == null || call.uid == null) { call.send(404, "[\"Not found.\"]"); return; }
            if (receiver == null || receiver.getString("uid").equals(call.uid) || proxy(stub, m.getString("nid"), call.uid) != null) {
                call.send(406, "[\"The proxy cannot be given.\"]");
                return;
            }
            if (stub.data().optJSONArray("proxies") == null) stub.data().put("proxies", new JSONArray());
            stub.data().getJSONArray("proxies").put(new JSONObject().put("meeting", m.getString("nid")).put("giver", call.uid)
                    .put("receiver", receiver.getString("uid")).put("date", String.valueOf(System.currentTimeMillis() / 1000)));
            call.send(200, "[true]");
        });
        stub.route("POST", "vote/(\\d+)/revoke_proxy/", call -> {
            JSONArray proxies = stub.data().optJSONArray("proxies");
            for (int i = 0; proxies != null && i < proxies.length(); i++) {
                JSONObject p = proxies.getJSONObject(i);
                if (p.optString("meeting").equals(call.match.group(1)) && p.optString("giver").equals(call.uid)) {
                    proxies.remove(i);
                    call.send(200, "[true]");
                    return;
                }
            }
            call.send(406, "[\"No proxy to revoke.\"]");
        });
        stub.route("GET", "webform_submission/(\\d+)/(\\d+)", call -> {
            JSONObject s = submission(stub, call.match.group(1), call.match.group(2), call.uid);
            if (s == null) { call.send(404, "[\"Not found.\"]"); return; }
            // Each answer is a list of values, as the server's webform data gives it.
            JSONObject data = new JSONObject();
            for (java.util.Iterator<String> it = s.getJSONObject("data").keys(); it.hasNext(); ) {
                String cid = it.next();
                Object value = s.getJSONObject("data").get(cid);
                data.put(cid, value instanceof JSONArray ? value : new JSONArray().put(value));
            }
            call.send(200, new JSONObject().put("nid", s.getString("nid")).put("sid", s.getString("sid")).put("is_draft", s.optBoolean("draft"))
                    .put("submitted", s.optBoolean("draft") ? "" : s.optString("submitted")).put("data", data).toString());
        });
        stub.route("DELETE", "webform_submission/(\\d+)/(\\d+)", call -> {
            JSONObject s = submission(stub, call.match.group(1), call.match.group(2), call.uid);
            if (s == null) { call.send(404, "[\"Not found.\"]"); return; }
            JSONArray all = stub.data().getJSONArray("submissions");
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i) == s) all.remove(i);
            call.send(200, "[true]");
        });
        stub.route("POST", "webform_submission/(\\d+)", call -> {
            JSONObject survey = find(stub, "tools", call.match.group(1));
            JSONObject components = survey == null ? null : survey.optJSONObject("webform");
            if (call.uid == null || components == null) { call.send(404, "[\"Not found.\"]"); return; }
            boolean draft = call.body.optBoolean("is_draft");
            JSONObject data = new JSONObject();
            for (java.util.Iterator<String> it = components.keys(); it.hasNext(); ) {
                String cid = it.next();
                Object value = call.body.opt(cid);
                boolean empty = value == null || value.toString().isEmpty() || value.toString().equals("[]");
                // A submission (not a draft) needs every required field.
                if (empty && !draft && components.getJSONObject(cid).optString("required").matches("1|true")) {
                    call.send(406, "[\"" + components.getJSONObject(cid).optString("name") + " field is required.\"]");
                    return;
                }
                if (!empty) data.put(cid, value);
            }
            if (stub.data().optJSONArray("submissions") == null) stub.data().put("submissions", new JSONArray());
            JSONArray all = stub.data().getJSONArray("submissions");
            JSONObject s = null;
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (e.optString("nid").equals(call.match.group(1)) && e.optString("uid").equals(call.uid)) s = e;
            }
            if (s == null) all.put(s = new JSONObject().put("sid", String.valueOf(900 + all.length())).put("nid", call.match.group(1)).put("uid", call.uid));
            s.put("draft", draft).put("data", data).put("submitted", String.valueOf(System.currentTimeMillis() / 1000));
            call.send(200, new JSONObject().put("sid", s.getString("sid")).toString());
        });
    }

    /** The meeting's agenda with each vote it names filled in as the user sees it. */
    static JSONArray agenda(BackendStub stub, JSONObject m, String uid) throws JSONException {
        JSONArray agenda = new JSONArray(m.optJSONArray("agenda") == null ? "[]" : m.getJSONArray("agenda").toString());
        fill(stub, agenda, uid);
        return agenda;
    }

    private static void fill(BackendStub stub, JSONArray items, String uid) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject ref = item.optJSONObject("lb_vote");
            JSONObject vote = ref == null ? null : find(stub, "votes", ref.optString("vote_nid"));
            if (vote != null) item.put("lb_vote", lbVote(stub, vote, uid));
            fill(stub, item.optJSONArray("children"), uid);
        }
    }

    /** A vote as the agenda shows it to the user: question, choices, the user's choice, results and proxies. */
    private static JSONObject lbVote(BackendStub stub, JSONObject vote, String uid) throws JSONException {
        JSONObject out = state(stub, vote, uid);
        JSONObject given = null;
        JSONArray received = new JSONArray();
        JSONArray proxies = stub.data().optJSONArray("proxies");
        for (int i = 0; proxies != null && i < proxies.length(); i++) {
            JSONObject p = proxies.getJSONObject(i);
            if (!p.optString("meeting").equals(vote.optString("meeting"))) continue;
            JSONObject giver = stub.findUser(p.getString("giver"));
            JSONObject receiver = stub.findUser(p.getString("receiver"));
            if (p.getString("giver").equals(uid)) given = new JSONObject().put("receiver_id", p.getString("receiver"))
                    .put("receiver_username", name(receiver)).put("receiver_picture", "").put("date", p.optString("date"));
            if (p.getString("receiver").equals(uid)) received.put(new JSONObject().put("giver_id", p.getString("giver"))
                    .put("giver_username", name(giver)).put("giver_picture", "").put("date", p.optString("date")));
        }
        return out.put("vote_nid", vote.getString("nid")).put("vote_question", vote.optString("question"))
                .put("vote_user_choice", ballots(vote).optString(uid, "")).put("vote_end_date", vote.optString("end_date"))
                .put("vote_choices", vote.getJSONArray("choices"))
                .put("proxy", new JSONObject().put("given", given == null ? new JSONArray() : new JSONArray().put(given)).put("received", received));
    }

    /** The vote's state for the user: open or closed, what the user may do, and the ballots per choice. */
    private static JSONObject state(BackendStub stub, JSONObject vote, String uid) throws JSONException {
        boolean open = vote.optBoolean("open", true);
        boolean voted = ballots(vote).has(uid);
        boolean delegated = proxy(stub, vote.optString("meeting"), uid) != null;
        JSONObject results = new JSONObject();
        JSONArray choices = vote.getJSONArray("choices");
        for (int i = 0; i < choices.length(); i++) {
            String id = choices.getJSONObject(i).getString("choice_id");
            int n = 0;
            for (java.util.Iterator<String> it = ballots(vote).keys(); it.hasNext(); ) if (ballots(vote).getString(it.next()).equals(id)) n++;
            results.put(id, String.valueOf(n));
        }
        JSONObject m = find(stub, "meetings", vote.optString("meeting"));
        String gid = m == null ? vote.optString("gid") : m.optString("group_id");
        int voters = 0;
        JSONArray users = stub.data().optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) if (inGroup(users.getJSONObject(i), gid)) voters++;
        return new JSONObject().put("vote_is_open", open ? "open" : "closed")
                .put("vote_user_can_vote", open && !voted && !delegated).put("vote_user_can_cancel", open && voted)
                .put("nb_votants", voters).put("vote_results", results);
    }

    /** A poll as node/<nid> gives it (ToolsApi): its choices with their ballots, and what the user may do. */
    static void poll(BackendStub stub, JSONObject poll, String uid, JSONObject out) throws JSONException {
        JSONObject state = state(stub, poll, uid);
        JSONObject choices = new JSONObject();
        int total = 0;
        for (int i = 0; i < poll.getJSONArray("choices").length(); i++) {
            JSONObject c = poll.getJSONArray("choices").getJSONObject(i);
            String n = state.getJSONObject("vote_results").getString(c.getString("choice_id"));
            total += Integer.parseInt(n);
            choices.put(c.getString("choice_id"), new JSONObject().put("chid", c.getString("choice_id")).put("chtext", c.optString("choice_text"))
                    .put("weight", i).put("chvotes", n).put("chweight", n).put("number_of_user_votes", n));
        }
        out.put("choice", choices).put("vote", total).put("nb_votants", state.getInt("nb_votants")).put("total_weights", total)
                .put("allowvotes", state.getString("vote_is_open").equals("open")).put("canVote", state.getBoolean("vote_user_can_vote"))
                .put("canCancel", state.getBoolean("vote_user_can_cancel")).put("voteStatus", state.getString("vote_is_open"))
                .put("user_weight", 1).put("proxy", new JSONObject().put("given", new JSONArray()).put("received", new JSONArray()));
    }

    /** A meeting's vote, or a poll of the tools. */
    private static JSONObject vote(BackendStub stub, String nid) throws JSONException {
        JSONObject vote = find(stub, "votes", nid);
        JSONObject tool = vote != null ? null : find(stub, "tools", nid);
        return vote != null ? vote : tool != null && tool.has("choices") ? tool : null;
    }

    private static boolean hasChoice(JSONObject vote, String choice) throws JSONException {
        JSONArray choices = vote.getJSONArray("choices");
        for (int i = 0; i < choices.length(); i++) if (choices.getJSONObject(i).getString("choice_id").equals(choice)) return true;
        return false;
    }

    private static JSONObject ballots(JSONObject vote) throws JSONException {
        if (vote.optJSONObject("ballots") == null) vote.put("ballots", new JSONObject());
        return vote.getJSONObject("ballots");
    }

    private static JSONObject proxy(BackendStub stub, String meeting, String giver) throws JSONException {
        JSONArray proxies = stub.data().optJSONArray("proxies");
        for (int i = 0; proxies != null && i < proxies.length(); i++) {
            JSONObject p = proxies.getJSONObject(i);
            if (p.optString("meeting").equals(meeting) && p.optString("giver").equals(giver)) return p;
        }
        return null;
    }

    private static JSONObject submission(BackendStub stub, String nid, String sid, String uid) throws JSONException {
        JSONArray all = stub.data().optJSONArray("submissions");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.optString("nid").equals(nid) && s.optString("sid").equals(sid) && s.optString("uid").equals(uid)) return s;
        }
        return null;
    }

    private static JSONObject find(BackendStub stub, String key, String nid) throws JSONException {
        JSONArray all = stub.data().optJSONArray(key);
        for (int i = 0; all != null && i < all.length(); i++) if (all.getJSONObject(i).optString("nid").equals(nid)) return all.getJSONObject(i);
        return null;
    }

    private static String name(JSONObject user) {
        return user == null ? "" : user.optString("firstname") + " " + user.optString("lastname");
    }

    private static boolean inGroup(JSONObject user, String gid) throws JSONException {
        JSONArray groups = user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) if (groups.getString(i).equals(gid)) return true;
        return false;
    }
}
