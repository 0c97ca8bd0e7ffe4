/*
 * Runs the server side of logout off the UI thread. The login screen opens before the request, the
 * logout POST runs in the background, and afterwards stored session data is cleared, cookies are
 * trimmed to the trusted_device cookie and the calling activity is finished.
 */
package app.belvenor;

import android.app.Activity;
import android.os.AsyncTask;

import com.alsavio.LB_Activities.LB_Activity_Login;

import app.meeting.SessionInfo;
import app.util.ViewUtils;

import java.io.IOException;

public final class LogoutTask extends AsyncTask<Void, Void, Integer> {

    final Activity activity;

    LogoutTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays 0 when the call throws an IOException or callApi returns null. onPostExecute
        // ignores the code, so local cleanup happens either way.
        int responseStatusCode = 0;
        try {
            String logging = "Logout started " + System.currentTimeMillis();
            ViewUtils.INSTANCE.logEvent("TestLogOut", logging);

            responseStatusCode = WebServiceClient.getInstance().callStatusCode(
                    WebServiceClient.HttpVerb.Post,
                    "api/app_service/user/logout",
                    null,
                    false,
                    false
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseStatusCode;
    }

    @Override
    protected void onPostExecute(Integer byGroup) {
        SessionInfo.companion.clearStorage(this.activity);
        WebServiceClient.getInstance().refreshCookies();
        String logging = "Logout finished " + System.currentTimeMillis();
        ViewUtils.INSTANCE.logEvent("TestLogOut", logging);
        this.activity.finish();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ViewUtils.INSTANCE.startActivityWithAnim(activity, LB_Activity_Login.class);
    }
}
