/*
 * Keeps one session's id, name, token and base URL, derives a region from the URL, and moves those
 * four values to and from encrypted files. The constructor sets the URL and resolves the region
 * once; setBaseUrl and loadFromStorage change the URL later without resolving it again.
 * loadFromStorage fills only fields that are still empty, saveToStorage writes all four, and
 * Companion.clearStorage blanks them. All three methods use the same four file keys, so the key
 * names must stay in step across them.
 */
package app.meeting;

import android.content.Context;

import app.resources.Constants;
import app.security.AesGcmCipher;
import app.session.CredentialsManager;
import app.util.EncryptedFileStore;

//
// Holds a session and its stored credentials
//
public final class SessionInfo {
    /**
     * Static holder for clearStorage, which works on the stored files and needs no instance.
     */
    public static final Companion companion = new Companion();
    private String sessionId = "";
    private String sessionName = "";
    private String baseUrl;
    private String sessionToken = "";
    /**
     * Set only by resolveRegion from the constructor. It stays null when the no-arg constructor is
     * used.
     */
    private String region;

    public SessionInfo() {
    }

    /**
     * Sets the three values and resolves region at once; sessionToken stays empty until
     * setSessionToken or loadFromStorage fills it.
     */
    public SessionInfo(String sessionId, String sessionName, String baseUrl) {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.baseUrl = baseUrl;
        resolveRegion();
    }

    // Picks the region value matching the base URL; the first region when nothing matches
    private final void resolveRegion() {
        String candidate = "";
        // The EU markers are tested first, so a URL that also holds another marker still maps to
        // regions[0]. A null baseUrl fails every test and ends in the no-marker branch. Example: a
        // URL holding "exec-na" reaches the third inner branch and takes regions[1].
        if (!(baseUrl != null && baseUrl.contains("develop-exec-eu") ||
                (baseUrl != null && baseUrl.contains("exec-eu")) ||
                (baseUrl != null && baseUrl.contains("dev01-eu1")))) {
            if (baseUrl != null && baseUrl.contains("exec-mea")) {
                String mea = Constants.regions[3];
                // A null array entry leaves candidate as the empty string, so region becomes ""
                // rather than null on this and the matching branches.
                if (mea != null) {
                    candidate = mea;
                }
            } else if (baseUrl != null && baseUrl.contains("exec-ma")) {
                String ma = Constants.regions[2];
                if (ma != null) {
                    candidate = ma;
                }
            } else if (baseUrl != null && baseUrl.contains("exec-na")) {
                String na = Constants.regions[1];
                if (na != null) {
                    candidate = na;
                }
            } else if (baseUrl != null && baseUrl.contains("exec-ksa")) {
                String ksa = Constants.regions[4];
                if (ksa != null) {
                    candidate = ksa;
                }
            } else {
                // A URL without a region marker (a server of the build's own list) takes the first
                // configured region.
                if (!(baseUrl != null && baseUrl.contains("exec-us"))) {
                    // Unlike the other branches, this one assigns the array entry directly, so a
                    // null regions[0] makes region null here.
                    region = Constants.regions[0];
                    return;
                }
                String us = Constants.regions[5];
                if (us != null) {
                    candidate = us;
                }
            }
        } else {
            String eu = Constants.regions[0];
            if (eu != null) {
                candidate = eu;
            }
        }
        region = candidate;
    }


    public final String getBaseUrl() {
        return baseUrl;
    }

    public final String getRegion() {
        return region;
    }

    /**
     * Each field is read only when still empty, so values passed to the constructor or set by the
     * setters win over stored ones; a null context makes this a no-op. Reads go through
     * EncryptedFileStore with the cipher from AesGcmCipher.getInstance, while saveToStorage writes
     * through CredentialsManager under the same four keys.
     */
    public final void loadFromStorage(Context context) {
        if (context == null) {
            return;
        }
        AesGcmCipher cipher = AesGcmCipher.getInstance(context);
        if (sessionId.length() == 0) {
            String loaded = EncryptedFileStore.loadText(context, "session_id", cipher);
            sessionId = loaded;
        }
        if (sessionName.length() == 0) {
            String loaded = EncryptedFileStore.loadText(context, "session_name", cipher);
            sessionName = loaded;
        }
        if (sessionToken.length() == 0) {
            String loaded = EncryptedFileStore.loadText(context, "session_token", cipher);
            sessionToken = loaded;
        }
        // Only baseUrl can be null, from the no-arg constructor, so null counts as empty here too;
        // region is not recomputed from the loaded URL.
        if (baseUrl == null || baseUrl.length() == 0) {
            baseUrl = EncryptedFileStore.loadText(context, "session_base_url", cipher);
        }
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getSessionName() {
        return sessionName;
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    /**
     * True only when id, name, base URL and token are all non-empty; region plays no part.
     */
    public final boolean isLoggedIn() {
        if (sessionId.length() > 0 && sessionName.length() > 0 && !(baseUrl == null || baseUrl.length() == 0)) {
            if (sessionToken.length() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Writes all four fields, empty ones included, and does nothing for a null context.
     */
    public final void saveToStorage(Context context) {
        if (context == null) {
            return;
        }
        CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile(sessionId, "session_id");
        CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile(sessionName, "session_name");
        CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile(sessionToken, "session_token");
        CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile(baseUrl, "session_base_url");
    }


    public final void setBaseUrl(String value) {
        baseUrl = value;
    }

    public final void setSessionToken(String value) {
        sessionToken = value;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Overwrites each of the four session files with an empty string; SessionInfo objects
         * already in memory keep their values.
         */
        public final void clearStorage(Context context) {
            if (context == null) {
                return;
            }
            CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile("", "session_id");
            CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile("", "session_name");
            CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile("", "session_token");
            CredentialsManager.Companion.getOrCreate(context).writeEncryptedFile("", "session_base_url");
        }

    }
}
