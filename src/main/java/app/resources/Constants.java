package app.resources;

import com.alsavio.BuildConfig;

/**
 * The servers the app talks to, as the build configures them.
 */
public final class Constants {
    /** Backend base URLs, in the order a login tries them. */
    public static final String[] SERVER_ARRAY = BuildConfig.SERVER_URLS.split(",");

    /** Chat-server base URLs by region: 0 eu, 1 na, 2 ma, 3 mea, 4 ksa, 5 us. */
    public static final String[] regions = BuildConfig.CHAT_URLS.split(",");

    private Constants() {
    }
}
