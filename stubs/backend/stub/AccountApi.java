// Stand-in for the backend's account endpoints (part of BackendStub, answering from its state):
// the reset e-mail request, the reset link, the session token, the password change (with the
// profile edits MembersApi stores) and the latest app version. A reset request records the link
// the e-mail would carry under the data key "password_reset_links" ({uid, timestamp,
// hashed_pass}); the link opens one session, once.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class AccountApi {
    private AccountApi() {
    }

    static void register(BackendStub stub) {
        stub.route("POST", "user/request_new_password", call -> {
            String name = call.body.optString("name");
            JSONObject user = stub.findUser(name);
            if (user == null) {
                call.send(406, new JSONArray().put("Sorry, " + name + " is not recognized as a user name or an e-mail address.").toString());
                return;
            }
            links(stub).put(new JSONObject().put("uid", user.getString("uid"))
                    .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("hashed_pass", UUID.randomUUID().toString().replace("-", "")));
            call.send(200, "[true]");
        });
        stub.route("POST", "user/user_password_reset", call -> {
            JSONObject link = null;
            JSONArray links = links(stub);
            for (int i = 0; i < links.length(); i++) {
                JSONObject l = links.getJSONObject(i);
                if (!l.has("pass_reset_token") && l.getString("uid").equals(call.body.optString("uid"))
                        && l.getString("timestamp").equals(call.body.optString("timestamp"))
                        && l.getString("hashed_pass").equals(call.body.optString("hashed_pass"))) link = l;
            }
            JSONObject user = link == null ? null : stub.findUser(link.getString("uid"));
            if (user == null) {
                call.send(406, "[\"You have tried to use a one-time login link that has either been used or is no longer valid.\"]");
                return;
            }
            link.put("pass_reset_token", UUID.randomUUID().toString().replace("-", ""));
            JSONObject session = stub.session(stub.newSession(user), user);
            session.put("pass_reset_token", link.getString("pass_reset_token"));
            call.send(200, session.toString());
        });
        stub.route("POST", "user/token", call -> {
            String token = "";
            for (String header : call.exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(stub.data().optString("session_name", "SESS"))) {
                        token = Integer.toHexString(pair[1].hashCode());
                    }
                }
            }
            call.send(200, new JSONObject().put("token", token).toString());
        });
        stub.route("PUT", "user/(\\d+)", call -> {
            JSONObject user = stub.findUser(call.match.group(1));
            String token = call.query("pass-reset-token");
            boolean allowed = false;
            JSONArray links = links(stub);
            for (int i = 0; token != null && i < links.length(); i++) {
                JSONObject l = links.getJSONObject(i);
                if (token.equals(l.optString("pass_reset_token")) && l.getString("uid").equals(call.match.group(1))) {
                    allowed = true;
                    links.remove(i);
                }
            }
            if (user == null || !(allowed || call.match.group(1).equals(call.uid))) {
                call.send(403, "[\"Access denied for user anonymous\"]");
            } else if (!allowed && call.body.has("pass")
                    && !user.optString("password").equals(call.body.optString("current_pass"))) {
                call.send(406, "[\"Your current password is missing or incorrect.\"]");
            } else {
                if (call.body.has("pass")) {
                    user.put("password", call.body.getString("pass")).put("force_password_change", false);
                }
                MembersApi.saveProfile(user, call.body);
                call.send(200, MembersApi.userJson(user).toString());
            }
        });
        stub.route("GET", "app_version/android", call -> call.send(200, stub.data().optString("app_version", "1")));
    }

    private static JSONArray links(BackendStub stub) throws JSONException {
        if (!stub.data().has("password_reset_links")) stub.data().put("password_reset_links", new JSONArray());
        return stub.data().getJSONArray("password_reset_links");
    }
}
