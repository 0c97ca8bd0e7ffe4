/*
 * Runs DocumentService's connection check off the main thread for AudioVideoActivity, then applies
 * the result on the main thread. A false result sets the app to online mode, syncs pending groups
 * and enables the network icon. A true result sets offline mode and shows an error dialog. Null or
 * non-Boolean results change nothing.
 */
package com.alsavio.LB_Activities;

import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.ViewIds;
import app.belvenor.DocumentService;
import app.util.ViewUtils;

import com.alsavio.LB_Objects.ContextTask;
import com.alsavio.LB_Objects.CountryContacts;
import com.alsavio.LB_Objects.LBApplication;

public final class ConnectivityCheckTask extends ContextTask {

    final AudioVideoActivity activity;


    ConnectivityCheckTask(AudioVideoActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] objArr) {
        super.doInBackground(objArr);
        return DocumentService.INSTANCE.checkConnection(activity);
    }


    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        if (obj == null) {
            return;
        }
        if (obj instanceof Boolean) {
            // The code treats true as a failed check and false as a working connection.
            boolean isConnectionFailed = ((Boolean) obj).booleanValue();
            AppCompatActivity appCompatActivity = this.activity;
            if (!isConnectionFailed) {
                LBApplication.Companion companion = LBApplication.Companion;
                LBApplication application = companion.getApplication(appCompatActivity);
                if (application != null) {
                    // Online status is set before syncPendingGroups, so the sync starts with the
                    // app already in online mode.
                    application.setLoginStatus(CountryContacts.ConnectionMode.ModeOnline);
                }
                LBApplication application2 = companion.getApplication(appCompatActivity);
                if (application2 != null) {
                    application2.syncPendingGroups();
                }
                ViewUtils.INSTANCE.setEnabledWithAlpha((ImageView) appCompatActivity.findViewById(ViewIds.networkStatusIcon), true);
            } else {
                LBApplication application = LBApplication.Companion.getApplication(appCompatActivity);
                if (application != null) {
                    application.setLoginStatus(CountryContacts.ConnectionMode.ModeOffline);
                }

                ViewUtils.INSTANCE.showErrorDialog(appCompatActivity);
            }
        }
    }
}
