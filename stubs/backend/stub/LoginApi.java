// Stand-in endpoints of the backend for the login jobs beyond the password login: two-factor
// codes (tfa/code, tfa/resend, tfa/fallback) and the SAML one-time link (user/user_lb_has_saml,
// user/one_time_link). Codes, login hashes and links are made here, kept in the user's entry of
// the state ("tfa_challenge", "saml_link"; the codes it "sent" in "tfa_sent") and checked from it.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

public final class LoginApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginApi() {
    }

    static void register(BackendStub stub) {
        stub.route("POST", "tfa/code", call -> {
            JSONObject user = challenged(stub, call);
            if (user == null) {
                call.send(401, " [\"Code erron\\u00e9.\"]");
                return;
            }
            JSONObject challenge = user.getJSONObject("tfa_challenge");
            if (!challenge.getString("code").equals(call.body.optString("code"))) {
                call.send(401, challenge.getString("method").equals("totp")
                        ? " [\"Invalid authentication code. Please check your authentication application and try again.\"]"
                        : " [\"Code erron\\u00e9.\"]");
                return;
            }
            user.remove("tfa_challenge");
            call.send(200, stub.session(stub.newSession(user), user).toString());
        });
        stub.route("POST", "tfa/resend", call -> {
            JSONObject user = challenged(stub, call);
            if (user == null) {
                call.send(406, "[\"Unknown login.\"]");
                return;
            }
            newCode(user, user.getJSONObject("tfa_challenge").getString("method"));
            call.send(200, "[true]");
        });
        stub.route("POST", "tfa/fallback", call -> {
            JSONObject user = challenged(stub, call);
            if (user == null) {
                call.send(406, "[\"Unknown login.\"]");
                return;
            }
            newCode(user, "sms");
            call.send(200, "[true]");
        });
        stub.route("POST", "user/user_lb_has_saml", call -> {
            JSONObject user = stub.findUser(call.body.optString("username"));
            if (user == null || !user.has("saml_idp")) {
                call.send(200, "");
                return;
            }
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            user.put("saml_link", call.query("returnTo") + "/" + user.getString("name") + "/" + user.getString("uid")
                    + "/" + timestamp + "/" + UUID.randomUUID().toString().replace("-", ""));
            call.send(200, user.getString("saml_idp") + "?RelayState=" + call.query("returnTo"));
        });
        stub.route("POST", "user/one_time_link", call -> {
            JSONObject user = stub.findUser(call.body.optString("uid"));
            String link = user == null ? "" : user.optString("saml_link");
            if (link.isEmpty() || !link.endsWith("/" + call.body.optString("uid") + "/"
                    + call.body.optString("timestamp") + "/" + call.body.optString("hashed_pass"))) {
                call.send(406, "[\"This one-time link is not valid.\"]");
                return;
            }
            user.remove("saml_link");
            call.send(200, answer(stub, user).toString());
        });
    }

    /**
     * The answer to a right login: a two-factor challenge (with a new code) for a user with a
     * "tfa" setting, else the session.
     */
    static JSONObject answer(BackendStub stub, JSONObject user) throws JSONException {
        JSONObject tfa = user.optJSONObject("tfa");
        if (tfa == null) return stub.session(stub.newSession(user), user);
        JSONObject challenge = newCode(user, tfa.optString("method", "sms"));
        return new JSONObject()
                .put("tfa", true)
                .put("method", challenge.getString("method"))
                .put("uid", user.getString("uid"))
                .put("login_hash", challenge.getString("login_hash"))
                .put("tfa_length", tfa.optInt("code_length", 6))
                .put("sessid", "")
                .put("session_name", stub.data().optString("session_name", "SESS"));
    }

    /** Makes a new code for the user's challenge (a new challenge when there is none). */
    private static JSONObject newCode(JSONObject user, String method) throws JSONException {
        JSONObject challenge = user.optJSONObject("tfa_challenge");
        if (challenge == null) {
            challenge = new JSONObject().put("login_hash", UUID.randomUUID().toString().replace("-", ""));
            user.put("tfa_challenge", challenge);
        }
        int length = user.getJSONObject("tfa").optInt("code_length", 6);
        StringBuilder code = new StringBuilder();
        while (code.length() < length) code.append(RANDOM.nextInt(10));
        challenge.put("method", method).put("code", code.toString());
        if (!user.has("tfa_sent")) user.put("tfa_sent", new JSONArray());
        user.getJSONArray("tfa_sent").put(new JSONObject().put("method", method).put("code", code.toString()));
        return challenge;
    }

    /** The user whose open challenge the call names by uid and login_hash, or null. */
    private static JSONObject challenged(BackendStub stub, BackendStub.Call call) {
        JSONObject user = stub.findUser(call.body.optString("uid"));
        JSONObject challenge = user == null ? null : user.optJSONObject("tfa_challenge");
        return challenge != null && challenge.optString("login_hash").equals(call.body.optString("login_hash")) ? user : null;
    }
}
