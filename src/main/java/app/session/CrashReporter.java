/*
 * Gathers crash data and sends it to the server. formatEvents turns logged events into text,
 * buildReportJson wraps a given events string with device, app and user details, and sendReport
 * posts that JSON. A boolean crash-report flag in the app's shared preferences is written by
 * setCrashReportFlag and read by hasCrashReportFlag.
 */
package app.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.alsavio.LB_Objects.CrashReport;
import com.alsavio.LB_Objects.LogEvent;

import app.belvenor.WebServiceClient;
import app.resources.Constants;
import app.util.ViewUtils;

public final class CrashReporter {
    public static final CrashReporter instance = new CrashReporter();

    private CrashReporter() {
    }

    public final boolean hasCrashReportFlag(Activity activity) {
        // Reads the same preferences file and key that setCrashReportFlag writes; false when the
        // flag was never written.
        SharedPreferences preferences = activity.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE);
        return preferences.getBoolean("crashReportFlag", false);
    }

    /**
     * Each event becomes one line, "<date>-------<event>" plus a newline, with the timestamp read
     * as epoch milliseconds and printed in the device's time zone. An empty list yields "". A null
     * timestamp throws NullPointerException and a non-numeric one NumberFormatException, and
     * either ends the whole call.
     */
    public final String formatEvents(ArrayList<LogEvent> lb_crash_report_events_array_list) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

        String str = "";
        for (LogEvent logEvent : lb_crash_report_events_array_list) {
            String timestamp = logEvent.getTimestamp();
            Objects.requireNonNull(timestamp);
            Long dateTime = Long.valueOf(timestamp);
            long longValue = dateTime.longValue();
            str = str + simpleDateFormat.format(new Date(longValue)) + "-------" + logEvent.getEvent() + "\n";
        }

        return str;
    }

    /**
     * The description and stacktrace keys are added only when crashReport is non-null; events is
     * stored as the string passed in.
     */
    public final JSONObject buildReportJson(Activity activity, String user, String database_crash_report, CrashReport crashReport) throws JSONException {
        ViewUtils viewUtils = ViewUtils.INSTANCE;
        String appVersion = viewUtils.getAppVersion(activity);
        String device = viewUtils.deviceName();
        JSONObject crashReportJson = new JSONObject();
        crashReportJson.put("app_version", appVersion);
        crashReportJson.put("device", device);
        crashReportJson.put("os_name", "Android");
        crashReportJson.put("os_version", Build.VERSION.RELEASE);
        crashReportJson.put("user", user);
        if (crashReport != null) {
            crashReportJson.put("crash_description", crashReport.getDescription());
            crashReportJson.put("crash_stacktrace", crashReport.getStacktrace());
        }
        // JSONObject.put returns the object it was called on, so result is crashReportJson itself.
        JSONObject result = crashReportJson.put("events", database_crash_report);
        return result;
    }

    /**
     * Posts to the configured base URL, or to the first server of the server list when that URL is
     * null or empty. Only an IOException leads to one retry on the last server of the list. Returns
     * null if the retry fails too.
     */
    public final Integer sendReport(JSONObject crash_report) {
        String baseUrl = WebServiceClient.getInstance().getBaseUrl();
        // The base URL has to end with a slash, because the endpoint path is appended directly.
        String url = (ViewUtils.INSTANCE.isNullOrEmpty(baseUrl) ? Constants.SERVER_ARRAY[0] : baseUrl) + "api/app_service/lb_crash_report";

        try {
            // never runs; marks that the call below may throw IOException
            if (false) {
                throw (IOException) null;
            }
            return WebServiceClient.getInstance().callStatusCode(
                    WebServiceClient.HttpVerb.Post,
                    url,
                    crash_report,
                    false,
                    true
            );
        } catch (IOException e) {
            // The retry catches every Exception, so any failure here, not only an IOException,
            // ends in null after the stack trace is printed.
            try {
                return WebServiceClient.getInstance().callStatusCode(
                        WebServiceClient.HttpVerb.Post,
                        Constants.SERVER_ARRAY[Constants.SERVER_ARRAY.length - 1] + "api/app_service/lb_crash_report",
                        crash_report,
                        false,
                        true
                );
            } catch (Exception retryException) {
                retryException.printStackTrace();
                return null;
            }
        }
    }

    public final void setCrashReportFlag(Context context, boolean enabled) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following hasCrashReportFlag already sees the new value.
        SharedPreferences preferences = context.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("crashReportFlag", enabled);
        editor.apply();
    }
}
