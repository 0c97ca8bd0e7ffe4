/*
 * Contract a host activity implements so fragments can report to it; the fragments use it only
 * when their activity implements it. Events cover server choice, e-mail submission, login results,
 * password actions and loading.
 */
package app.callbacks;

import android.content.Context;

import app.auth.ui.PasswordChangeFragment.PasswordManagementAction;
import app.util.Participant;

import org.json.JSONObject;

public interface HostCallbacks {

     void onServerSelected(String pinUrl, JSONObject applications) ;
     void onEmailSubmitted(String email) ;
     void onContext(Context context) ;
     void onLoginResult(boolean success , Participant p, String email , String password, boolean newAccount, boolean noContacts) ;
     void onRequest(String first, String second, PasswordManagementAction action);
     void onResponse(PasswordManagementAction action);

     void onLoading(boolean isLoading);

     void onHide() ;
}
