/*
 * Holds one user's profile, built either from a login response together with its group map or from
 * a group member JSON object, plus an avatar bitmap that is set afterwards. Factory.load tries the
 * login shape first and falls back to the member shape, keeping whichever gives a non-empty uid.
 * Both JSON constructors copy values into private vars through MeetingJsonParser and run
 * parseSamlFlags. The login constructor derives groups from the group map, while the member
 * constructor reads groups straight from the JSON and leaves groupMap null. The public setters are
 * setGroupMap, applyAvatar, setRawJson and the initial setter.
 */
package app.meeting

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.R
import org.json.JSONObject

class UserProfile {
    /* --- modification --- */

    fun setGroupMap(mapOfGroupIdAndGroupTitle: LinkedHashMap<String, GroupInfo>?) {
        // Only groupMap is replaced; groups keeps the list built at construction, so the two can
        // differ after this call.
        groupMap = mapOfGroupIdAndGroupTitle
    }

    fun applyAvatar(context: Context, bitmap: Bitmap?) {
        // A null bitmap falls back to decoding R.drawable.anonymous from the app resources, so
        // callers can pass a failed download straight through.
        avatar = bitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.anonymous)
    }

    fun setRawJson(jso: JSONObject?) {
        rawJson = jso
    }

    /* --- values --- */

    private var avatar: Bitmap? = null
    /**
     * Written only by parseSamlFlags; forceSaml can become true only when haveSaml is true.
     */
    private var haveSaml: Boolean = false
    private var forceSaml: Boolean = false
    private var uid: String = ""
    private var displayName: String = ""
    private var pictureUrl: String = ""
    /**
     * Stays empty unless the initial setter is used; getInitials returns this raw value without
     * the name fallback of initial.
     */
    private var initials: String = ""
    private var placeholder: String = ""
    private var rawJson: JSONObject? = null
    private var mail: String? = null

    // Falls back to the first letter of the first name, or of the last name when there is no first name
    var initial: String
        get() {
            if (initials.isEmpty()) {
                // Example: initials "", firstName "Anna" gives "A"; firstName "" makes firstOrNull
                // null, so lastName "Doe" gives "D"; both empty gives "".
                return (firstName?.firstOrNull() ?: lastName?.firstOrNull())?.toString() ?: ""
            }
            return initials
        }
        set(inits) {
            initials = inits
        }

    private var firstName: String? = null
    private var lastName: String? = null
    private var title: String? = null
    private var address: String? = null
    private var occupation: String? = null
    private var organization: String? = null
    private var phone: String? = null
    private var biography: String? = null
    private var tfaPhone: String? = null
    private var isAdmin: Boolean = false
    private var isBlocked: Boolean = false
    private var groups: ArrayList<TextPair>? = null
    private var groupMap: LinkedHashMap<String, GroupInfo>? = null

    /**
     * Sets only the display name and uid; every other field keeps its default, including a null
     * rawJson and empty initials.
     */
    constructor(
        username: String,
        uid: String
    ) {
        this.displayName = username
        this.uid = uid
    }

    /**
     * Member format: reads flat keys such as user_name and user_picture directly from the object
     * and keeps the object as rawJson.
     */
    constructor(ogMemberJSONO: JSONObject) {
        rawJson = ogMemberJSONO

        // SAML flags are read from the same member object that holds the profile fields.
        parseSamlFlags(ogMemberJSONO)

        val workingTitle: String = extractTitle(ogMemberJSONO)

        val pus = MeetingJsonParser.getString2(ogMemberJSONO, "user_picture", true)
        val organization: String = MeetingJsonParser.getString2(ogMemberJSONO, "user_organization", true)
        val occupation: String = MeetingJsonParser.getString2(ogMemberJSONO, "user_occupation", true)
        val address: String = MeetingJsonParser.getString2(ogMemberJSONO, "user_address", true)
        val phone: String = MeetingJsonParser.getString2(ogMemberJSONO, "user_phone", true)
        val biography: String = MeetingJsonParser.getString2(ogMemberJSONO, "user_biography", true)
        val uid: String = MeetingJsonParser.getString2(ogMemberJSONO, "uid", true)
        val username: String = MeetingJsonParser.getString2(ogMemberJSONO, "user_name", true)
        val displayName: String = MeetingJsonParser.getString2(ogMemberJSONO, "name", true)
        val isAdmin: Boolean = MeetingJsonParser.getBoolean(ogMemberJSONO, "lb_is_admin")
        val isBlocked: Boolean = MeetingJsonParser.getBoolean(ogMemberJSONO, "lb_is_blocked")
        val groupsJsonArray = MeetingJsonParser.getJsonArray(ogMemberJSONO, "user_joint_groups")
        val groups: ArrayList<TextPair>? = MeetingJsonParser.parseNidTitles(groupsJsonArray)
        // This format has no separate two-factor phone key, so tfaPhone repeats user_phone.
        val tfaPhone = phone

        this.uid = uid
        this.displayName = username
        this.mail = address
        this.firstName = displayName
        // lastName is fixed to an empty string, so initial can only take its letter from firstName
        // for profiles built here.
        this.lastName = ""
        this.title = workingTitle
        this.address = this.mail
        this.occupation = occupation
        this.organization = organization
        this.phone = phone
        this.biography = biography
        this.tfaPhone = tfaPhone
        this.isAdmin = isAdmin
        this.isBlocked = isBlocked

        // groups are set
        this.pictureUrl = pus
        // groups comes from user_joint_groups through parseNidTitles.
        this.groups = groups

        // groupMap is not set
    }

    private fun extractTitle(ogMemberJSONO: JSONObject): String {
        // Example: user_title "" is treated as missing, so user_global_title "Chair" becomes the
        // title; if both are empty the result is whatever the second read returns.
        var title = MeetingJsonParser.getString2(ogMemberJSONO, "user_title", true)
        if (ViewUtils.isNullOrEmpty(title)) {
            title = MeetingJsonParser.getString2(ogMemberJSONO, "user_global_title", true)
        }
        return title
    }

    /**
     * Login format: profile values sit in the nested "user" object, while parseSamlFlags reads the
     * outer login object.
     */
    constructor(     // tertiary ctor
        loginJSONObject: JSONObject,
        mapOfGroupIdAndGroupTitle: LinkedHashMap<String, GroupInfo>
    ) {
        val user = MeetingJsonParser.getJsonObject(loginJSONObject, "user")
        this.rawJson = user
        val uid: String = MeetingJsonParser.getString2(user, "uid", true)
        val username: String = MeetingJsonParser.getString2(user, "name", true)
        val email: String = MeetingJsonParser.getString2(user, "mail", true)
        // Each field follows the path user.<field>.und[0].safe_value, for example
        // user.field_firstname.und[0].safe_value.
        val firstName: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_firstname"), "und"), 0), "safe_value", true)
        val lastName: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_lastname"), "und"), 0), "safe_value", true)
        val jobTitle: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_profile_title"), "und"), 0), "safe_value", true)
        val address: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_profile_address"), "und"), 0), "safe_value", true)
        val occupation: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_profile_occupation"), "und"), 0), "safe_value", true)
        val organization: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_profile_organization"), "und"), 0), "safe_value", true)
        val phone: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_profile_phone"), "und"), 0), "safe_value", true)
        val biography: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_profile_biography"), "und"), 0), "safe_value", true)
        val tfaPhone: String = MeetingJsonParser.getString2(MeetingJsonParser.getJsonObjectAt(MeetingJsonParser.getJsonArray(MeetingJsonParser.getJsonObject(user, "field_tfa_phone"), "und"), 0), "safe_value", true)

        parseSamlFlags(loginJSONObject)

        this.uid = uid
        // Joined with a single space, so firstName "Anna" and lastName "" give "Anna " with a
        // trailing space.
        this.displayName = firstName + " " + lastName
        this.mail = email
        this.firstName = firstName
        this.lastName = lastName
        this.title = jobTitle
        this.address = address
        this.occupation = occupation
        this.organization = organization
        this.phone = phone
        this.biography = biography
        this.tfaPhone = tfaPhone
        this.groupMap = mapOfGroupIdAndGroupTitle
        // groups is derived from the same map stored in groupMap, so the two agree when
        // construction finishes.
        this.groups = buildGroups(mapOfGroupIdAndGroupTitle)
    }

    /**
     * Walks the keys in LinkedHashMap insertion order and adds one TextPair(nid, title) per key;
     * an empty map gives an empty list, never null.
     */
    private fun buildGroups(map: LinkedHashMap<String, GroupInfo>): ArrayList<TextPair>? {
        val list = ArrayList<TextPair>()

        for (key in map.keys) {
            val gti = map.get(key)?.nid
            val gt = map.get(key)?.title
            list.add(TextPair(gti, gt))
        }

        return list
    }

    private fun parseSamlFlags(jso: JSONObject) {
        try {
            // JSONObject.get throws when the key is absent; the exception is caught below, so
            // haveSaml keeps its false default. haveSaml is true only for a String value.
            haveSaml = jso.get("have_saml") is String
            if (haveSaml) {
                // Only a JSON Boolean true counts; a string "true" leaves forceSaml false, and a
                // missing force_saml throws after haveSaml has already been set.
                forceSaml = jso.get("force_saml") is Boolean && jso.get("force_saml") as Boolean == true
            }
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }
    }

    /* --- getters --- */

    fun getFirstName(): String? { return firstName }

    fun getLastName(): String? { return lastName }

    fun getAddress(): String? { return address }

    fun getBiography(): String? { return biography }

    fun getOccupation(): String? { return occupation }

    fun getOrganization(): String? { return organization }

    fun getPhone(): String? { return phone }

    fun getTitle(): String? { return title }

    fun getTfaPhone(): String? { return tfaPhone }

    fun getPictureUrl(): String { return pictureUrl }

    fun getInitials(): String { return initials }

    fun getMail(): String? { return mail }

    fun getGroupMap(): LinkedHashMap<String, GroupInfo>? { return groupMap }

    fun getGroups(): ArrayList<TextPair>? { return groups }

    fun getAvatar(): Bitmap? { return avatar }

    fun isAdmin(): Boolean { return isAdmin }

    fun isBlocked(): Boolean { return isBlocked }

    fun isForceSaml(): Boolean { return forceSaml }

    /**
     * Uses ViewUtils.isNullOrEmpty, so an empty pictureUrl, including the constructor default,
     * means no picture.
     */
    fun hasPicture(): Boolean { return !ViewUtils.isNullOrEmpty(pictureUrl) }

    fun getUid(): String { return uid }

    fun getRawJson(): JSONObject? { return rawJson }

    fun getDisplayName(): String { return displayName }

    companion object Factory {
        // Tries the login format first, then the group member format
        fun load(jsonObject: JSONObject): UserProfile? {
            var up: UserProfile? = parseLogin(jsonObject)
            // A login parse is accepted only when it yields a non-empty uid; otherwise the same
            // object is parsed again in the member format.
            if (up != null && !ViewUtils.isNullOrEmpty(up.getUid())) return up
            up = UserProfile(jsonObject)
            // null is returned when neither format yields a uid.
            return if (!ViewUtils.isNullOrEmpty(up.getUid())) up else null
        }

        private fun parseLogin(loginJson: JSONObject?): UserProfile? {
            if (loginJson == null) return null
            // The logged user is stored as the login's "user" object, which holds its og_groups.
            val login = if (loginJson.has("og_groups")) JSONObject().put("user", loginJson) else loginJson
            // getOgGroups takes a String, so the object is serialized first. parseMeetingMap turns
            // the result into the map that feeds groups and groupMap.
            val str = login.toString()
            val ogs: JSONObject? = MeetingJsonParser.getOgGroups(str)
            val groupMap = MeetingJsonParser.parseMeetingMap(ogs)
            val up = UserProfile(login, groupMap)
            return up
        }
    }
}
