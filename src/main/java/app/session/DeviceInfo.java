/*
 * Supplies device identity for HTTP headers and a version token for ApiEndpoints: a UUID kept in
 * an encrypted file, plus model, OS and app version values. The constructor loads the UUID with
 * surrounding blanks trimmed, or generates and stores a new one when the file yields nothing. Once
 * that UUID has been written, later instances read the same value. Companion.init stores one
 * instance in a static field; until init runs, getInstance returns null and getOrCreate builds a
 * new, unstored instance on every call.
 */
package app.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.belvenor.ApiEndpoints;
import app.util.EncryptedFileStore;

public final class DeviceInfo extends LocalStore {
    private static final String DEVICE_MANAGEMENT_FILE = "DeviceManagement";
    private static final String DEVICE_UUID_HEADER = "X-DT-Device-UUID";
    private static final String DEVICE_MODEL_HEADER = "X-DT-Device-Model";
    private static final String DEVICE_OS_NAME_HEADER = "X-DT-Device-OS-Name";
    private static final String DEVICE_OS_VERSION_HEADER = "X-DT-Device-OS-Version";
    private static final String DEVICE_APP_VERSION_HEADER = "X-DT-Device-App-Version";
    private static final String DEVICE_APP_BUILD_HEADER = "X-DT-Device-App-Build";
    /**
     * Assigned only by Companion.init.
     */
    private static DeviceInfo instance;

    private String deviceUuid;
    public static final Companion Companion = new Companion();

    public DeviceInfo(Context context) {
        super(context);
        deviceUuid = loadOrCreateUuid();
    }

    public static final DeviceInfo getCurrentInstance() {
        return instance;
    }

    /**
     * A NameNotFoundException from the package lookup is rethrown unchecked rather than declared.
     */
    public final String getVersionCode() {
        try {
            return String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    public final String getVersionName() {
        try {
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            return versionName;
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * Loads the file's text and trims characters up to ' ' from both ends by hand. For "  ab " the
     * start index stops at 2 and end drops from 4 to 3, giving "ab"; all-blank text leaves i past
     * end and returns "".
     */
    public final String loadStoredUid() {
        CharSequence content = EncryptedFileStore.loadText(getContext(), DEVICE_MANAGEMENT_FILE, getDbHelper());

        // trims characters <= ' ' from both ends
        int end = content.length() - 1;
        int i = 0;
        boolean startFound = false;
        while (i <= end) {
            boolean blank = content.charAt(!startFound ? i : end) <= ' ';
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    i++;
                }
            } else if (blank) {
                end--;
            } else {
                break;
            }
        }
        return content.subSequence(i, end + 1).toString();
    }

    /**
     * Version name and code are looked up again on each call rather than cached.
     */
    public final Map<String, String> getHeaders() {
        return kotlin.collections.MapsKt.mapOf(
            kotlin.TuplesKt.to(DEVICE_UUID_HEADER, deviceUuid),
            kotlin.TuplesKt.to(DEVICE_MODEL_HEADER, Build.MODEL),
            kotlin.TuplesKt.to(DEVICE_OS_NAME_HEADER, "Android"),
            kotlin.TuplesKt.to(DEVICE_OS_VERSION_HEADER, Build.VERSION.RELEASE),
            kotlin.TuplesKt.to(DEVICE_APP_VERSION_HEADER, getVersionName()),
            kotlin.TuplesKt.to(DEVICE_APP_BUILD_HEADER, getVersionCode())
        );
    }

    public final String loadOrCreateUuid() {
        String storedUid = loadStoredUid();
        // An empty trimmed value counts as absent, so a blank file gets a fresh random UUID
        // written under the same file name through CredentialsManager.
        if (storedUid == null || storedUid.length() == 0) {
            String uuid = UUID.randomUUID().toString();
            CredentialsManager.Companion.getOrCreate(getContext()).writeEncryptedFile(uuid, DEVICE_MANAGEMENT_FILE);
            return uuid;
        }
        return storedUid;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
        }

        public final DeviceInfo getInstance() {
            return DeviceInfo.getCurrentInstance();
        }

        /**
         * Returns the stored instance once init has run; requireNonNull guards the second read of
         * the static field.
         */
        public final DeviceInfo getOrCreate(Context context) {
            if (getInstance() != null) {
                DeviceInfo deviceInfo = getInstance();
                Objects.requireNonNull(deviceInfo);
                return deviceInfo;
            }
            return new DeviceInfo(context);
        }

        /**
         * Called at start-up: keeps one instance, with its UUID read or created, for every later
         * getInstance and getOrCreate call.
         */
        public final void init(Context context) {
            instance = getOrCreate(context);
        }

        public final void logVersion(Context context) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int versionCode = packageInfo.versionCode;
                String versionName = packageInfo.versionName;
                // Joins the version code, version name, Android release, manufacturer and model
                // into a slash-separated token and hands it to ApiEndpoints. If the package lookup
                // fails, the trace is printed and the token is not changed by this call.
                ApiEndpoints.INSTANCE.setCurrentToken("BoardApp_Android/Version_code_" + versionCode + "/Version_name_" + versionName + "/Android_" + Build.VERSION.RELEASE + "/" + Build.MANUFACTURER + "/" + Build.MODEL);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
