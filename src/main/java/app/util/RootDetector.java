/*
 * Decides whether the device looks rooted or emulated by combining several independent checks. It
 * looks at build fingerprint and product strings, test-keys build tags, well-known su file
 * locations, and whether running which su prints anything.
 */
package app.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class RootDetector {

    public final boolean isRooted() {
        // Short-circuit order puts the cheap Build field checks first, so files are probed and a
        // process is started only if those checks all fail.
        return hasGenericFingerprint() || hasSdkProduct() || hasTestKeys() || hasSuBinary() || hasSuCommand();
    }

    public final boolean hasGenericFingerprint() {
        String fingerprint = Build.FINGERPRINT;
        // A fingerprint containing "generic" or a product starting with "sdk" is typical of
        // emulator images, not only rooted devices.
        return fingerprint.contains("generic");
    }
    public final boolean hasSdkProduct() {
        String product = Build.PRODUCT;
        return product.startsWith("sdk");
    }

    private final boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Returns true on the first path that exists; it does not check whether the file can be
     * executed.
     */
    private final boolean hasSuBinary() {
        String[] paths = new String[]{
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private final boolean hasSuCommand() {
        Process process = null;
        try {
            process = Runtime.getRuntime()
                    .exec(new String[]{"/system/xbin/which", "su"});

            InputStream stream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(stream);

            BufferedReader in = new BufferedReader(inputStreamReader);

            // Any line of output counts as found; which prints nothing when su is absent.
            boolean result = in.readLine() != null;

            process.destroy();

            return result;
        } catch (Throwable __) {
            // Any failure, including a missing which binary, counts as not rooted.
            if (process != null) process.destroy();
            return false;
        }
    }
}
