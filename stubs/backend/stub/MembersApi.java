// Stand-in endpoints of the members, profile and settings, part of BackendStub and
// answering from its state: a user's profile fields ("title", "organization", "occupation",
// "address", "phone", "biography", "tfa_phone") feed the member cards of group/<gid> and the login
// answer, and the profile PUT user/<uid> (AccountApi) changes them; the profile picture upload and
// delete (user_picture/<uid>, the upload kept as "picture_base64"); the two-factor recovery codes
// (recovery_codes, made once per user and kept as "recovery_codes").
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public final class MembersApi {
    private MembersApi() {
    }

    /** Request field (profile PUT, login answer) -> the user's field in the data file. */
    private static final String[][] FIELDS = {
            {"field_firstname", "firstname"}, {"field_lastname", "lastname"},
            {"field_profile_title", "title"}, {"field_profile_organization", "organization"},
            {"field_profile_occupation", "occupation"}, {"field_profile_address", "address"},
            {"field_profile_phone", "phone"}, {"field_profile_biography", "biography"},
            {"field_tfa_phone", "tfa_phone"}};

    static void register(BackendStub stub) {
        stub.route("PUT", "user_picture/(\\d+)", call -> {
            JSONObject user = own(stub, call);
            if (user == null) return;
            if (call.body.optString("base64_image").isEmpty()) {
                call.send(406, "[\"No image.\"]");
                return;
            }
            user.put("picture_base64", call.body.getString("base64_image"));
            call.send(200, "[true]");
        });
        stub.route("DELETE", "user_picture/(\\d+)", call -> {
            JSONObject user = own(stub, call);
            if (user == null) return;
            user.remove("picture");
            user.remove("picture_base64");
            call.send(200, "[true]");
        });
        stub.route("POST", "recovery_codes", call -> {
            JSONObject user = call.uid == null ? null : stub.findUser(call.uid);
            if (user == null || !user.optString("password").equals(call.body.optString("password"))) {
                call.send(403, "[\"Wrong password.\"]");
                return;
            }
            if (!user.has("recovery_codes")) {
                SecureRandom random = new SecureRandom();
                JSONArray codes = new JSONArray();
                for (int i = 0; i < 8; i++) codes.put(String.format("%04d-%04d", random.nextInt(10000), random.nextInt(10000)));
                user.put("recovery_codes", codes);
            }
            call.send(200, user.getJSONArray("recovery_codes").toString());
        });
    }

    /** The user of the path when it is the session's user; otherwise answers 403 and returns null. */
    private static JSONObject own(BackendStub stub, BackendStub.Call call) throws java.io.IOException {
        JSONObject user = stub.findUser(call.match.group(1));
        if (user == null || !call.match.group(1).equals(call.uid)) {
            call.send(403, "[\"Access denied for user anonymous\"]");
            return null;
        }
        return user;
    }

    /** Stores the profile fields and mail of a profile PUT ({und:[{value}]} each) on the user. */
    static void saveProfile(JSONObject user, JSONObject body) throws JSONException {
        for (String[] f : FIELDS) {
            JSONArray und = body.optJSONObject(f[0]) == null ? null : body.getJSONObject(f[0]).optJSONArray("und");
            if (und != null && und.length() > 0) user.put(f[1], und.getJSONObject(0).optString("value"));
        }
        if (body.has("mail")) user.put("mail", body.getString("mail"));
    }

    /** The user as the profile PUT answers it: uid, name, mail and the profile fields. */
    static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject().put("uid", user.getString("uid")).put("name", user.optString("name"))
                .put("mail", user.optString("mail"));
        for (String[] f : FIELDS) {
            json.put(f[0], new JSONObject().put("und", new JSONArray().put(new JSONObject()
                    .put("value", user.optString(f[1])).put("safe_value", user.optString(f[1])))));
        }
        return json;
    }

    /** Adds the profile fields to the login answer's user (the names are there already). */
    static void loginFields(JSONObject user, JSONObject userJson) throws JSONException {
        for (String[] f : FIELDS) {
            if (!userJson.has(f[0])) userJson.put(f[0], new JSONObject().put("und", new JSONArray()
                    .put(new JSONObject().put("safe_value", user.optString(f[1])))));
        }
    }

    /** Adds a member card's fields to the group/<gid> member object: the profile and the groups shared with the viewer. */
    static JSONObject card(BackendStub stub, JSONObject user, String viewerUid, JSONObject member) throws JSONException {
        JSONObject viewer = viewerUid == null ? null : stub.findUser(viewerUid);
        JSONArray joint = new JSONArray();
        JSONArray groups = user.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = stub.findGroup(groups.getString(i));
            if (group != null && viewer != null && viewer.optJSONArray("groups") != null
                    && viewer.getJSONArray("groups").toString().contains("\"" + groups.getString(i) + "\"")) {
                joint.put(new JSONObject().put("nid", group.getString("nid")).put("title", group.optString("title")));
            }
        }
        return member.put("user_title", user.optString("title")).put("user_organization", user.optString("organization"))
                .put("user_occupation", user.optString("occupation")).put("user_address", user.optString("address"))
                .put("user_phone", user.optString("phone")).put("user_biography", user.optString("biography"))
                .put("lb_is_admin", user.optBoolean("admin")).put("lb_is_blocked", user.optBoolean("blocked"))
                .put("user_joint_groups", joint);
    }
}
