/*
 * Shows the logged user's profile and lets them edit it, change the password, replace or delete
 * the picture and request TFA recovery codes. Text watchers on the fields record each edit in the
 * shared changes map, keyed by server field name. The same watchers keep Save enabled only while
 * isFormValid holds and both name fields are non-empty. Edit and Save share toggleEditMode: from
 * view mode it opens editing, and from edit mode it runs saveProfile, which uploads any pending
 * photo and then PUTs the changes as JSON. Picture deletion and recovery codes run as further
 * AsyncTasks that show loadingDialog until onPostExecute, and a receiver registered in onCreate
 * drops the screen to view mode when the network goes away.
 */
package com.alsavio.LB_Activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alsavio.R
import com.alsavio.LB_Custom_Views.Circular_Image_View
import com.alsavio.LB_Custom_Views.GlobalSearchView
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.PasswordForceView
import com.alsavio.LB_Custom_Views.SupportButton
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent

import app.dialogs.TfaRecoveryCodeDialog
import app.dialog.MissionDialogFragment
import app.callbacks.DialogCallback
import app.callbacks.StateCallback
import app.callbacks.JsonCallback
import app.session.CredentialsManager
import app.session.UserRepository
import app.meeting.GroupInfo
import app.meeting.UserProfile
import app.belvenor.WebServiceClient
import app.belvenor.ConnectivityReceiver
import app.util.ViewUtils
import app.util.ViewHelper
import app.adapters.EditProfileOptionsAdapter

import okhttp3.Response

import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity passes itself as callback to the search view and to TfaRecoveryCodeDialog, and
 * receives their events through onStateChanged, onJsonLoaded and onDialogAction.
 */
class ProfileActivity : BaseActivity(), DialogCallback, StateCallback, JsonCallback {

    companion object

    /**
     * Logged user taken from the application session in onCreate. populateFields, deletePhoto,
     * saveProfile and saveProfilePicture read it, and its uid names the server resource in the
     * user and delete URIs.
     */
    private var user: UserProfile? = null
    /**
     * True when the logged user reports isForceSaml(). It keeps the mail field read-only in edit
     * mode and hides mailInfoIcon. saveProfile also passes it as skipPass to toJsonSkippingPass,
     * so with it set the "pass" entry is left out of the saved JSON.
     */
    private var isEmailLocked = false

    /**
     * Picture picked from the camera or library but not yet uploaded. saveProfile sends it and
     * sets it back to null only after the picture upload returns 200, so after a failed upload the
     * same bitmap is sent again on the next save.
     */
    private var photo: Bitmap? = null
    private var searchView: GlobalSearchView? = null
    /**
     * Shared by the three background tasks: each onPreExecute replaces it with a new dialog, and
     * each onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    private var loadingDialog: CustomProgressDialog? = null
    /**
     * Local store for profile pictures and user data, used to load and save pictures and to merge
     * the server's user reply.
     */
    private var pictureManager: UserRepository? = null
    /**
     * Prefix for the LogEvent entries added before the save and recovery-code requests.
     */
    private val TAG = "ProfileActivity"

    /**
     * In view the fields are read-only and Edit is shown. In edit the password section, the
     * strength bars, the photo button and Save are shown. toggleEditMode switches to edit, and
     * exitEditMode switches back to view.
     */
    private var mode = Mode.view
    /**
     * Last text typed in firstPasswordEditText, stored by confirmPasswordWatcher;
     * newPasswordWatcher compares the newPasswordEditText text against it.
     */
    private var password = ""
    /**
     * Pending edits keyed by server field name, filled by the watchers and sent by saveProfile.
     * Profile fields hold toJsonValue wrappers, while "mail", "pass" and "current_pass" hold plain
     * strings. A new empty map replaces it on entering edit mode and after a delete or a
     * successful save.
     */
    private var changes = HashMap<String?, Any?>()
    /**
     * Whether the password fields match. It starts true, so Save can be enabled by the name
     * watchers before any password is typed.
     */
    private var isFormValid = true

    enum class Mode {
        view, edit
    }

    enum class PasswordStrength {
        None, Weak, Fair, Good, Strong
    }

    private var currentEditText: EditText? = null
    private fun clearEditFocus() {
        if (currentEditText != null) {
            currentEditText!!.clearFocus()
        }
    }

    private fun toJsonSkippingPass(changes: HashMap<String?, Any?>, skipPass: Boolean) = changes.entries.fold(JSONObject()) { acc, e ->
        if (!(skipPass && e.key == "pass")) {
            acc.put(e.key, e.value)
        }
        acc
    }

    /**
     * Sends DELETE to the user_picture endpoint for user's uid on a pool thread. On 200 it shows
     * and stores the anonymous placeholder; otherwise it shows an error dialog.
     */
    private fun deletePhoto() {
        object : AsyncTask<Void?, Bitmap?, Response?>() {
            override fun doInBackground(vararg voids: Void?): Response? {
                try {
                    val uri = "api/app_service/user_picture/" + user?.getUid()
                    return WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Delete, uri, null, false, false)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A null result reaches onPostExecute and is reported like a non-200 reply.
                    return null
                }
            }

            override fun onPostExecute(r: Response?) {
                ViewUtils.dismissDialog(loadingDialog)

                // Any code other than exactly 200, including other 2xx codes, is shown as an
                // unknown error.
                if (null == r || r.code != HttpURLConnection.HTTP_OK) {
                    ViewUtils.showInfoDialog(this@ProfileActivity, getString(R.string.ERROR), getString(R.string.UNKNOWN_ERROR))
                } else {
                    // The placeholder also goes through saveProfilePicture, so the repository and
                    // the session avatar hold it in place of the deleted picture.
                    val placeholder = BitmapFactory.decodeResource(resources, R.drawable.anonymous)

                    findViewById<Circular_Image_View>(R.id.profilePictureView).setImageBitmap(placeholder)
                    saveProfilePicture(placeholder)

                    ViewUtils.showInfoDialog(this@ProfileActivity, getString(R.string.SUCCESS), getString(R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS))
                }

                // Runs after success and failure alike: pending edits are dropped and the three
                // password fields emptied. The setText calls fire the password watchers, which set
                // password to "", remove "pass", set isFormValid true and put an empty
                // "current_pass" back into the new map.
                changes = HashMap<String?, Any?>()
                (findViewById<View?>(R.id.firstPasswordEditText) as EditText).setText("")
                (findViewById<View?>(R.id.newPasswordEditText) as EditText).setText("")
                (findViewById<View?>(R.id.newPasswordConfirmEditText) as EditText).setText("")
            }

            override fun onPreExecute() {
                // Runs on the UI thread before doInBackground; the dialog stays up until
                // onPostExecute dismisses loadingDialog.
                loadingDialog = CustomProgressDialog(this@ProfileActivity)
                val dialog = loadingDialog
                if (null != dialog) {
                    ViewHelper.showMessageDialog(dialog, resources.getString(R.string.LOADING))
                }
            }

            override fun onProgressUpdate(vararg b: Bitmap?) {
                super.onProgressUpdate(*b)
                val img = findViewById<ImageView>(R.id.profilePictureView)
                if (null != img) {
                    img.setImageBitmap(b[0])
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Registers this activity as the search view's callbacks before opening it, so onStateChanged
     * and onJsonLoaded receive the view's events.
     */
    private var onSearchClickListener: View.OnClickListener = View.OnClickListener { v ->
        searchView?.setCallbacks(this@ProfileActivity, this@ProfileActivity)
        searchView?.openSearch()
    }

    /**
     * Fills every profile field and the group list from user. onCreate calls it, and Cancel calls
     * it again to restore the values from before editing.
     */
    private fun populateFields(user: UserProfile?) {
        // Use the user's avatar, else the stored picture
        var picture = user?.getAvatar()
        if (picture == null) {
            picture = pictureManager?.loadPicture(user)
        }

        // When neither the avatar nor a stored picture exists, the view keeps the image it already
        // shows.
        picture?.let {
            ViewUtils.setImageBitmapSafe(findViewById<Circular_Image_View>(R.id.profilePictureView), it)
        }

        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.firstNameEditText), user?.getFirstName())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.lastNameEditText), user?.getLastName())
        // The header joins first and last name with one space, so "Ada" and "Lovelace" give "Ada
        // Lovelace".
        findViewById<TextView>(R.id.NameTextView).text = user?.getFirstName() + " " + user?.getLastName()
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.profileTitleEditText), user?.getTitle())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.mailEditText), user?.getMail())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.profileOrganizationEditText), user?.getOrganization())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.profileOccupationEditText), user?.getOccupation())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.profileAddressEditText), user?.getAddress())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.profilePhoneEditText), user?.getPhone())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.profileBiographyEditText), user?.getBiography())
        ViewUtils.setTextOrHide(findViewById<EditText>(R.id.tfaPhoneEditText), user?.getTfaPhone())

        populateGroups(user?.getGroupMap())

        // Both banner views share one flag: they are shown only when the TFA phone is non-empty,
        // and a null or empty getTfaPhone() hides both.
        setBannersVisible(!ViewUtils.isNullOrEmpty(user?.getTfaPhone()))
    }

    // One row per group, showing the group's title
    private fun populateGroups(groupMap: LinkedHashMap<String, GroupInfo>?) {
        val layout = findViewById<LinearLayout>(R.id.groups_layout)
        // Cleared first so repeated calls, such as after Cancel, do not duplicate rows; a null map
        // leaves the list empty.
        layout.removeAllViews()

        val layoutInflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Rows follow the LinkedHashMap's insertion order.
        groupMap?.keys?.forEach { key ->
            val g = groupMap[key]
            val rowView = layoutInflater.inflate(R.layout.simple_list_row, layout, false)
            val titleText = rowView.findViewById<View>(R.id.group_title_text_view) as TextView
            ViewUtils.setTextSafe(titleText, g?.title)
            layout.addView(rowView)
        }
    }

    // Password Watcher section ---
    private val newPasswordWatcher = object : TextWatcher {
        // Attached to newPasswordEditText in bindListeners. It compares the typed text with
        // password, records the text under "pass" and recomputes Save.
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {

            // These green or red borders are replaced later in the same call by border or
            // border_red on both layouts, so only that later choice stays on screen.
            if (ViewUtils.equalsIgnoreCase(password, charSequence.toString())) {
                findViewById<LinearLayout>(R.id.confirmpassword_Linear).setBackground(
                    ViewUtils.getDrawableCompat(this@ProfileActivity, R.drawable.green_border))
                findViewById<LinearLayout>(R.id.passwordBlockLinearLayout).setBackground(
                    ViewUtils.getDrawableCompat(this@ProfileActivity, R.drawable.green_border))
            } else {
                findViewById<LinearLayout>(R.id.confirmpassword_Linear).setBackground(
                    ViewUtils.getDrawableCompat(this@ProfileActivity, R.drawable.red_border))
                findViewById<LinearLayout?>(R.id.passwordBlockLinearLayout)?.setBackground(
                    ViewUtils.getDrawableCompat(this@ProfileActivity, R.drawable.red_border))
            }

            // "pass" is removed whenever this field is empty, so an empty string is never stored
            // under "pass".
            if (charSequence.toString().length == 0) {
                changes.remove("pass")
            } else {
                changes["pass"] = charSequence.toString()
            }

            // The match is case-sensitive, so "Secret" and "secret" differ. isFormValid takes
            // the result, and every save-button check reads it.
            val isValid = charSequence.toString() == password
            isFormValid = isValid

            val background = if (isFormValid) R.drawable.border else R.drawable.border_red
            findViewById<LinearLayout>(R.id.passwordBlockLinearLayout).setBackground(
                ViewUtils.getDrawableCompat(this@ProfileActivity, background))
            findViewById<LinearLayout>(R.id.confirmpassword_Linear).setBackground(
                ViewUtils.getDrawableCompat(this@ProfileActivity, background))

            // Example: matching passwords with an empty last name still leave Save disabled; a
            // non-empty first and last name are both required.
            findViewById<Button>(R.id.editProfileSaveButton).isEnabled = isFormValid && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.firstNameEditText).text.toString()) && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.lastNameEditText).text.toString())
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * Attached to newPasswordConfirmEditText in bindListeners. Every change stores the full text
     * under "current_pass", including an empty text, unlike "pass", which is removed when empty.
     */
    private val currentPasswordWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("current_pass", charSequence.toString())
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * Attached to firstPasswordEditText in bindListeners. It updates the strength bars, checks the
     * text against newPasswordEditText and stores the text in password for newPasswordWatcher to
     * compare with.
     */
    private val confirmPasswordWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {

            findViewById<PasswordForceView>(R.id.passwordForceView).updateStrengthBars(charSequence.toString())
            // Example: typing "abc" here while newPasswordEditText holds "abc" sets isFormValid
            // true; if it holds "abd", the value is false and Save is disabled.
            isFormValid = (charSequence.toString() == (findViewById<View>(
                    R.id.newPasswordEditText) as EditText).text.toString())

            findViewById<Button>(R.id.editProfileSaveButton).isEnabled = isFormValid && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.firstNameEditText).text.toString()) && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.lastNameEditText).text.toString())

            // Both layouts get border_red on every change here, whatever the match;
            // newPasswordWatcher repaints them with border or border_red when its own field
            // changes.
            findViewById<LinearLayout>(R.id.passwordBlockLinearLayout).setBackground(
                ViewUtils.getDrawableCompat(this@ProfileActivity, R.drawable.border_red))
            findViewById<LinearLayout>(R.id.confirmpassword_Linear).setBackground(
                ViewUtils.getDrawableCompat(this@ProfileActivity, R.drawable.border_red))

            // Stored last. The check above therefore compares the new text with the other field
            // directly, not with this variable.
            password = charSequence.toString()
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * The isFinishing check keeps the dialog from being shown on an activity that is closing.
     */
    private var onSosClickListener: View.OnClickListener = View.OnClickListener { v ->
        if (!isFinishing) { // Show SOS Codes
            TfaRecoveryCodeDialog(this@ProfileActivity, this@ProfileActivity).show()
        }
    }

    /**
     * Parses the success body as a JSON array of strings, stores the list in GlobalState and shows
     * MissionDialogFragment under the tag "tfaCodesDialog". A malformed body or a non-string
     * element throws before setRecoveryCodes. The exception is caught and printed, so no codes are
     * stored and no dialog appears.
     */
    private fun onServerCodesGenerationCompleted(json: String?) {
        try {
            val jsonArray = JSONArray(json)
            val list = ArrayList<String>()
            for (i in 0..<jsonArray.length()) {
                list.add(jsonArray.get(i) as String)
            }

            GlobalState.instance.setRecoveryCodes(list)

            val dialog = MissionDialogFragment()
            dialog.show(supportFragmentManager, "tfaCodesDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the entered password to the recovery_codes endpoint on a pool thread. doInBackground
     * returns the body string on success, the HTTP code as an Int on a failed reply, and null when
     * there is no reply or anything throws. onPostExecute then branches on that type.
     */
    private fun showTfaCodesWebService(password: String?, codesDialog: Dialog) {
        val app = LBApplication.Companion.getApplication(this)
        app?.addLog(LogEvent(TAG + " showTFASOSCodesWebService"))

        object : AsyncTask<Void?, Void?, Any?>() {
            override fun doInBackground(vararg nothing: Void?): Any? {
                try {
                    val passwordJson = JSONObject()
                    passwordJson.put("password", password)

                    val response = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Post,
                        "api/app_service/recovery_codes", passwordJson, false, false)

                    if (WebServiceClient.isSuccessful(response)) {
                        return ViewUtils.responseToBodyString(response)
                    } else if (null != response) {
                        return response.code
                    }
                    return null
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }

            override fun onPostExecute(result: Any?) {
                ViewUtils.dismissDialog(loadingDialog)
                // codesDialog is closed whatever the outcome, so after a wrong password the user
                // reopens it from the SOS button.
                ViewUtils.dismissDialog(codesDialog)

                if (null != result) {
                    // Example: a 403 reply shows TFA_RECOVERY_CODES_PASSWORD_WRONG, a 500 shows
                    // the unknown-error dialog, and a string body goes to
                    // onServerCodesGenerationCompleted.
                    if ((result is Int && result == HttpURLConnection.HTTP_FORBIDDEN)) {
                        ViewUtils.showInfoDialog(this@ProfileActivity, resources.getString(R.string.ERROR), resources.getString(R.string.TFA_RECOVERY_CODES_PASSWORD_WRONG))
                    } else if (((result is Int && result != HttpURLConnection.HTTP_OK))) {
                        ViewUtils.showUnknownErrorDialog(this@ProfileActivity)
                    } else if (result is String) {
                        val json = result
                        onServerCodesGenerationCompleted(json)
                    }
                } else {
                    ViewUtils.showUnknownErrorDialog(this@ProfileActivity)
                }
            }

            override fun onPreExecute() {
                loadingDialog = CustomProgressDialog(this@ProfileActivity)
                val dialog = loadingDialog
                if (null != dialog) {
                    ViewHelper.showMessageDialog(dialog, resources.getString(R.string.LOADING))
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Receives ConnectivityReceiver.EVENT_CHANGE_NETWORK broadcasts. Only a false or missing
     * isNetworkAvailable extra acts: it marks the application offline, disables Edit, Save and
     * SOS, and leaves edit mode. An event with the extra true re-enables nothing here.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (!intent.getBooleanExtra("isNetworkAvailable", false)) {
                val app = LBApplication.Companion.getApplication(this@ProfileActivity)
                if (null != app) {
                    app.loginStatus = CountryContacts.ConnectionMode.ModeOffline
                }
                // Both buttons are disabled, so neither a new edit session nor a save can start
                // while offline.
                findViewById<Button>(R.id.editProfileEditButton).isEnabled = false
                findViewById<Button>(R.id.editProfileSaveButton).isEnabled = false

                val sosButton = findViewById<RelativeLayout>(R.id.id_active_help_sos_button)
                ViewUtils.setEnabledWithAlpha(sosButton, false)

                // Revert ui mode to view without saving anything
                exitEditMode()
            }
        }
    }

    /**
     * Called through onStateChanged with the search view's open state: true hides the whole search
     * view, and false only hides its lower part.
     */
    private fun setSearchVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.setViewVisibility(searchView, View.GONE)
        } else {
            if (null != searchView) {
                searchView!!.setDownPartVisible(false)
            }
        }
    }

    /**
     * Returns the screen to view mode without sending anything: it hides the cancel button, the
     * password section, the strength bars and the photo button, swaps Save for Edit and locks the
     * fields. changes is left as it is. Cancel, the offline receiver and a successful save all end
     * here.
     */
    private fun exitEditMode() {
        val cancelButton = findViewById<Button>(R.id.id_active_help_cancel_profile_edit_button)
        ViewUtils.setViewVisibility(cancelButton, View.GONE)

        val passwordSection = findViewById<LinearLayout>(R.id.passwordSectionLayout)
        ViewUtils.setViewVisibility(passwordSection, View.GONE)

        val border = findViewById<PasswordForceView>(R.id.passwordForceView)
        ViewUtils.setViewVisibility(border, View.GONE)

        clearEditFocus()

        // Set before showEditButton, so the next click on Edit opens editing again instead of
        // saving.
        mode = Mode.view

        showEditButton()
        setFieldsEditable(false, isEmailLocked)
        ViewUtils.setViewVisibility(findViewById<Button>(R.id.photoEditButton), View.GONE)
    }

    /**
     * Click handler shared by Edit and Save. In view mode it opens editing. In edit mode it saves,
     * and the screen returns to view only after the server answers 200.
     */
    private fun toggleEditMode() {
        when (mode) {
            Mode.view -> {
                val cancelButton = findViewById<Button>(R.id.id_active_help_cancel_profile_edit_button)
                ViewUtils.setViewVisibility(cancelButton, View.VISIBLE)
                val passwordSection = findViewById<LinearLayout>(R.id.passwordSectionLayout)
                ViewUtils.setViewVisibility(passwordSection, View.VISIBLE)
                val border = findViewById<PasswordForceView>(R.id.passwordForceView)
                ViewUtils.setViewVisibility(border, View.VISIBLE)
                // The mode flips before the fields unlock, so the next click, now on Save, goes to
                // saveProfile.
                mode = Mode.edit
                showSaveButtons()
                setFieldsEditable(true, isEmailLocked)
                ViewUtils.setViewVisibility(findViewById<Button>(R.id.photoEditButton), View.VISIBLE)
                // Starts from an empty map, so entries recorded before editing began are not sent.
                changes = HashMap<String?, Any?>()
            }
            Mode.edit ->                 // Save profile
                saveProfile()
        }
    }

    /**
     * Uploads any pending photo and then PUTs the changes to the user endpoint, both inside one
     * background task. The loading dialog and the result handling run on the UI thread.
     */
    private fun saveProfile() {
        val app = LBApplication.Companion.getApplication(this)
        app?.addLog(LogEvent(TAG + " validateProfileChangesWebService"))

        object : AsyncTask<Void?, Bitmap?, Response?>() {
            override fun doInBackground(vararg nothing: Void?): Response? {
                try {
                    val uri = "api/app_service/user/" + user?.getUid()

                    try {
                        // Built from the map as it stands when the task runs; with isEmailLocked
                        // true the "pass" entry is left out.
                        val json = this@ProfileActivity.toJsonSkippingPass(changes, isEmailLocked)
                        if (photo != null) {
                            // The width is chosen so the scaled bitmap is at most 200 px on both
                            // sides: a 1000×1500 portrait becomes 133×199.
                            val scaledPhoto = ViewHelper.scaleBitmapToWidth(photo!!, minOf(200, 200 * photo!!.width / photo!!.height))
                            // Past this check, a scaler result that is null or still larger than
                            // 200 px on a side is neither uploaded nor cleared, so photo stays
                            // pending.
                            if (scaledPhoto != null && scaledPhoto.width <= 200 && scaledPhoto.height <= 200) {
                                val binary = ViewUtils.bitmapToBase64(scaledPhoto)
                                // The picture URI and body use the session's logged-user uid,
                                // while the profile PUT below uses user's uid.
                                val userUid = LBApplication.Companion.getApplication(this@ProfileActivity)?.userSession?.loggedUser?.getUid()
                                val uri1 = "api/app_service/user_picture/" + userUid
                                val pictureJson = JSONObject()
                                pictureJson.put("uid", userUid)
                                pictureJson.put("base64_image", binary)
                                // A failed picture upload does not stop the profile PUT below; the
                                // result dialog reports only that second call.
                                val statusCode1 = WebServiceClient.getInstance().callStatusCode(WebServiceClient.HttpVerb.Put, uri1, pictureJson, false, false)
                                if (statusCode1 == HttpURLConnection.HTTP_OK) {
                                    saveProfilePicture(scaledPhoto)
                                    // publishProgress hands the scaled bitmap to onProgressUpdate
                                    // on the UI thread, which shows it in profilePictureView.
                                    this.publishProgress(scaledPhoto)
                                    photo = null
                                }
                            }
                        }

                        // This PUT runs on every save, even when the map is empty and the body is
                        // {}.
                        val r = WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Put, uri, json, false, false)
                        // On success the reply body is parsed and merged into the stored user
                        // through pictureManager.updateUser.
                        if (WebServiceClient.isSuccessful(r)) {
                            val userObj = ViewUtils.responseToJson(r)

                            val user = this@ProfileActivity.user
                            user?.let { u ->
                                pictureManager?.updateUser(u, userObj)
                            }
                        }

                        // The response is returned whether or not it succeeded; onPostExecute
                        // branches on its code.
                        return r
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return null
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(r: Response?) {
                ViewUtils.dismissDialog(loadingDialog)

                // Null comes from an IOException or JSONException in doInBackground.
                if (null == r) {
                    ViewUtils.showInfoDialog(this@ProfileActivity, getString(R.string.ERROR), getString(R.string.UNKNOWN_ERROR))
                } else {
                    when (r.code) {
                        HttpURLConnection.HTTP_OK -> {
                            // The password is stored locally only after the server accepted the
                            // change: first savePasswordHash, then writeEncryptedFile under the
                            // name "lb_u_p".
                            if (changes.containsKey("pass")) {
                                val pass = changes.get("pass") as String

                                CredentialsManager.getOrCreate(this@ProfileActivity).savePasswordHash(pass)

                                CredentialsManager.getOrCreate(this@ProfileActivity).writeEncryptedFile(pass, "lb_u_p")
                            }

                            ViewUtils.showInfoDialog(this@ProfileActivity, getString(R.string.SUCCESS), getString(R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS))

                            mode = Mode.view
                            exitEditMode()

                            // As in deletePhoto, emptying the password fields afterwards fires
                            // their watchers, which put an empty "current_pass" into this new map.
                            changes = HashMap<String?, Any?>()

                            (findViewById<View?>(R.id.firstPasswordEditText) as EditText).setText("")
                            (findViewById<View?>(R.id.newPasswordEditText) as EditText).setText("")
                            (findViewById<View?>(R.id.newPasswordConfirmEditText) as EditText).setText("")
                        }
                        // A 406 reply shows WRONG_DOCUMENT_PASSWORD. The screen stays in edit mode
                        // with changes kept, so the user can correct the entry and save again.
                        HttpURLConnection.HTTP_NOT_ACCEPTABLE -> {
                            ViewUtils.showInfoDialog(this@ProfileActivity, getString(R.string.ERROR), getString(R.string.WRONG_DOCUMENT_PASSWORD))
                        }
                        else -> {
                            ViewUtils.showInfoDialog(this@ProfileActivity, getString(R.string.ERROR), getString(R.string.UNKNOWN_ERROR))
                        }
                    }
                }
            }

            override fun onPreExecute() {
                loadingDialog = CustomProgressDialog(this@ProfileActivity)
                val dialog = loadingDialog
                if (null != dialog) {
                    ViewHelper.showMessageDialog(dialog, resources.getString(R.string.LOADING))
                }
            }

            // Runs on the UI thread for the publishProgress call in doInBackground and shows the
            // uploaded, scaled picture.
            override fun onProgressUpdate(vararg b: Bitmap?) {
                super.onProgressUpdate(*b)
                val img = findViewById<ImageView>(R.id.profilePictureView)
                if (null != img) {
                    img.setImageBitmap(b[0])
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Edit and Save take turns, with one visible and the other gone. Both run toggleEditMode, so
     * mode, not the button, decides what a click does.
     */
    private fun showEditButton() {
        findViewById<Button>(R.id.editProfileEditButton).visibility = View.VISIBLE
        findViewById<Button>(R.id.editProfileSaveButton).visibility = View.GONE
    }

    private fun showSaveButtons() {
        findViewById<Button>(R.id.editProfileEditButton).visibility = View.GONE
        findViewById<Button>(R.id.editProfileSaveButton).visibility = View.VISIBLE
    }

    private fun setBannersVisible(visible: Boolean) {
        ViewUtils.setVisibleOrGone(findViewById<RelativeLayout>(R.id.noTFABanner), visible)
        ViewUtils.setVisibleOrGone(findViewById<RelativeLayout>(R.id.id_active_help_sos_button), visible)
    }

    /**
     * Attached to firstNameEditText. It recomputes Save with the same rule as the password
     * watchers and records the name under "field_firstname" in toJsonValue form; an emptied name
     * is recorded too, but Save is then disabled.
     */
    private val firstNameWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {

            findViewById<Button>(R.id.editProfileSaveButton).isEnabled = isFormValid && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.firstNameEditText).text.toString()) && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.lastNameEditText).text.toString())

            changes.put("field_firstname", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * Same as firstNameWatcher, for lastNameEditText under "field_lastname".
     */
    private val lastNameWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {

            findViewById<Button>(R.id.editProfileSaveButton).isEnabled = isFormValid && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.firstNameEditText).text.toString()) && !ViewUtils.isNullOrEmpty(
                findViewById<EditText>(R.id.lastNameEditText).text.toString())

            changes.put("field_lastname", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * This watcher and the occupation, address, phone, biography and TFA-phone watchers below only
     * record their text, wrapped by toJsonValue, under the field's server key; they leave Save as
     * it is.
     */
    private val profileTitleWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_profile_title", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * The mail text is stored as a plain string, not wrapped like the profile fields.
     */
    private val mailWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("mail", charSequence.toString())
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private val organizationWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_profile_organization", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private val occupationWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_profile_occupation", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private val addressWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_profile_address", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private val phoneWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_profile_phone", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private val biographyWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_profile_biography", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * A new TFA phone does not change the banners until populateFields runs again.
     */
    private val tfaPhoneWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence, start: Int, before: Int, count: Int) {
            changes.put("field_tfa_phone", toJsonValue(charSequence.toString()))
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            i: Int, i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * Enables or locks every profile input. In edit mode it also gives the groups their borders;
     * on leaving edit mode it removes the backgrounds and rebuilds the header name from the
     * current name fields. The mail field is editable only when editable is true and isEmailLocked
     * is false, so (true, true) leaves it disabled.
     */
    private fun setFieldsEditable(editable: Boolean, isEmailLocked: Boolean) {
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.firstNameEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.lastNameEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.profileTitleEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.profileOrganizationEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.profileOccupationEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.profileAddressEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.profilePhoneEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.profileBiographyEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.firstPasswordEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.newPasswordEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.newPasswordConfirmEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.tfaPhoneEditText), editable)
        ViewUtils.setViewEnabledOnly(findViewById<EditText>(R.id.mailEditText), editable && !isEmailLocked)
        // mailInfoIcon depends only on isEmailLocked, so for users who are not locked it is
        // visible in both modes.
        ViewUtils.setVisibleOrGone(findViewById<RelativeLayout>(R.id.mailInfoIcon), !isEmailLocked)

        if (editable) {
            val borderBackground = ViewUtils.getDrawableCompat(this, R.drawable.border)
            val errorbackground = ViewUtils.getDrawableCompat(this, R.drawable.red_border)

            ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(R.id.editPencilFirstNameLayout), true)
            ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(R.id.editPencilLastNameLayout), true)
            ViewUtils.setVisibleOrGone(findViewById<TextView>(R.id.NameTextView), false)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.first_name_group_view), borderBackground)
            if (!isEmailLocked) ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.email_group_view), borderBackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.organization_group_view), borderBackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.body_edit_text), borderBackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.address_edit_text), borderBackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.biography_group_view), borderBackground)
            // The two password groups start red in edit mode before anything is typed; the
            // password watchers repaint them as the user types.
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.confirmpassword_Linear), errorbackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.passwordBlockLinearLayout), errorbackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.password_edit_text), borderBackground)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.tfa_edit_text), borderBackground)

            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.editPencilFirstNameLayout), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.first_name_group_view), true)
            if (!isEmailLocked) ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.email_group_view), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.organization_group_view), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.body_edit_text), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.address_edit_text), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.biography_group_view), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.passwordBlockLinearLayout), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.confirmpassword_Linear), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.password_edit_text), true)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.tfa_edit_text), true)
        } else {
            ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(R.id.editPencilLastNameLayout), false)
            ViewUtils.setVisibleOrGone(findViewById<LinearLayout>(R.id.editPencilFirstNameLayout), false)
            ViewUtils.setVisibleOrGone(findViewById<TextView>(R.id.NameTextView), true)
            // Built from the edit fields rather than from user, so after Cancel it shows the
            // restored names and after a save the saved ones.
            findViewById<TextView>(R.id.NameTextView).text = findViewById<EditText>(R.id.firstNameEditText).getText()
                .toString() + " " + findViewById<EditText>(R.id.lastNameEditText)
                .getText().toString()

            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.first_name_group_view), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.email_group_view), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.organization_group_view), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.body_edit_text), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.address_edit_text), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.biography_group_view), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.passwordBlockLinearLayout), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.confirmpassword_Linear), null)
            ViewUtils.setViewBackground(findViewById<EditText>(R.id.firstPasswordEditText), null)
            ViewUtils.setViewBackground(findViewById<EditText>(R.id.newPasswordEditText), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.password_edit_text), null)
            ViewUtils.setGroupBackground(findViewById<LinearLayout>(R.id.tfa_edit_text), null)

            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.first_name_group_view), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.email_group_view), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.organization_group_view), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.body_edit_text), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.address_edit_text), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.biography_group_view), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.passwordBlockLinearLayout), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.confirmpassword_Linear), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.password_edit_text), false)
            ViewUtils.setViewEnabledOnly(findViewById<LinearLayout>(R.id.tfa_edit_text), false)
        }
    }

    private val onToggleClickListener: View.OnClickListener = View.OnClickListener { v -> this@ProfileActivity.toggleEditMode() }

    private var onPhotoClickListener: View.OnClickListener = View.OnClickListener { v -> this@ProfileActivity.showPhotoOptions() }

    /**
     * Restores the fields from user and then leaves edit mode; changes is not cleared here, but
     * toggleEditMode empties it the next time editing starts.
     */
    private var onCancelClickListener: View.OnClickListener = View.OnClickListener { v ->
        this@ProfileActivity.populateFields(user)
        exitEditMode()
    }

    /**
     * Opens a popup under photoEditButton with three choices in this order: library, camera,
     * delete. onPhotoOptionSelected matches the chosen row by its text.
     */
    private fun showPhotoOptions() {
        val options = ListPopupWindow(this)
        val adapter: EditProfileOptionsAdapter?
        val optionList = ArrayList<String>()
        optionList.add(resources.getString(R.string.PHOTO_LIBRARY))
        optionList.add(resources.getString(R.string.CAMERA))
        optionList.add(resources.getString(R.string.DELETE_PROFILE_PICTURE))

        adapter = EditProfileOptionsAdapter(this, optionList)
        options.anchorView = findViewById<Button>(R.id.photoEditButton)
        options.setAdapter(adapter)
        options.width = resources.getDimension(R.dimen.editProfilePhotoPopUpWidth).toInt()

        options.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            onPhotoOptionSelected(options, parent, view, position, id)
        })
        options.show()
    }

    /**
     * Returns null when data is null or the content resolver throws an IOException.
     */
    private fun readBitmapFromIntent(data: Intent?): Bitmap? {
        try {
            if (data != null) {
                return MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.getData())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Handles the two requests started by onPhotoOptionSelected: 1888 for the camera and 0 for the
     * library. The picked bitmap is shown at once and kept in photo; nothing is uploaded until
     * saveProfile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1888 && resultCode == RESULT_OK && null != data) {
            // A camera intent started without an output URI returns its bitmap in the "data"
            // extra. Any other type gives null, which clears both the image and photo.
            val raw = data.extras?.get("data")
            val photoBitmap = if ((raw is Bitmap)) raw else null
            findViewById<Circular_Image_View>(R.id.profilePictureView).setImageBitmap(photoBitmap)
            photo = photoBitmap
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            var bitmap = readBitmapFromIntent(data)
            findViewById<Circular_Image_View>(R.id.profilePictureView).setImageBitmap(bitmap)
            photo = bitmap
        }
    }

    /**
     * Binds listeners before populateFields, so the watchers are active while the fields are
     * filled. The edit, save and SOS controls start enabled only in online mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        bindListeners()

        changes = HashMap<String?, Any?>()

        val app = LBApplication.Companion.getApplication(this)
        user = app?.userSession?.loggedUser
        // A null user counts as not locked.
        isEmailLocked = (user != null && user!!.isForceSaml())
        populateFields(user)

        // Check connectivityReceiver status
        val connected = (LBApplication.Companion.getApplication(this)?.isOnlineMode == true)
        findViewById<Button>(R.id.editProfileEditButton).isEnabled = connected
        findViewById<Button>(R.id.editProfileSaveButton).isEnabled = connected
        ViewUtils.setEnabledWithAlpha(findViewById<RelativeLayout>(R.id.id_active_help_sos_button), connected)

        // Register receiver for connectivityReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, IntentFilter(ConnectivityReceiver.EVENT_CHANGE_NETWORK))

        // Assigned after populateFields; the search listener reads it only on click.
        searchView = findViewById<GlobalSearchView>(R.id.globalSearchView)

        // Created after populateFields has already run above, so that first call has no repository
        // to load a stored picture from; later calls, such as from Cancel, use it.
        pictureManager = UserRepository(this)
    }

    /**
     * Hooks every button and field to its listener. The password fields are wired as
     * firstPasswordEditText to confirmPasswordWatcher, newPasswordEditText to newPasswordWatcher
     * and newPasswordConfirmEditText to currentPasswordWatcher, and Edit and Save share
     * onToggleClickListener.
     */
    private fun bindListeners() {
        findViewById<RelativeLayout>(R.id.id_active_help_sos_button).setOnClickListener(onSosClickListener)
        findViewById<Button>(R.id.photoEditButton).setOnClickListener(onPhotoClickListener)
        findViewById<Button>(R.id.editProfileEditButton).setOnClickListener(onToggleClickListener)
        findViewById<Button>(R.id.editProfileSaveButton).setOnClickListener(onToggleClickListener)
        findViewById<EditText>(R.id.firstNameEditText).addTextChangedListener(firstNameWatcher)
        findViewById<EditText>(R.id.lastNameEditText).addTextChangedListener(lastNameWatcher)
        findViewById<EditText>(R.id.profileTitleEditText).addTextChangedListener(profileTitleWatcher)
        findViewById<EditText>(R.id.mailEditText).addTextChangedListener(mailWatcher)
        findViewById<EditText>(R.id.profileOrganizationEditText).addTextChangedListener(organizationWatcher)
        findViewById<EditText>(R.id.profileOccupationEditText).addTextChangedListener(occupationWatcher)
        findViewById<EditText>(R.id.profileAddressEditText).addTextChangedListener(addressWatcher)
        findViewById<EditText>(R.id.profilePhoneEditText).addTextChangedListener(phoneWatcher)
        findViewById<EditText>(R.id.profileBiographyEditText).addTextChangedListener(biographyWatcher)
        findViewById<EditText>(R.id.firstPasswordEditText).addTextChangedListener(confirmPasswordWatcher)
        findViewById<EditText>(R.id.newPasswordEditText).addTextChangedListener(newPasswordWatcher)
        findViewById<EditText>(R.id.newPasswordConfirmEditText).addTextChangedListener(currentPasswordWatcher)
        findViewById<EditText>(R.id.tfaPhoneEditText).addTextChangedListener(tfaPhoneWatcher)
        findViewById<Button>(R.id.id_active_help_cancel_profile_edit_button).setOnClickListener(onCancelClickListener)

        findViewById<Circular_Image_View>(R.id.profilePictureView).setBorderWidth(resources.getDimension(R.dimen.circular_image_view_width))
        findViewById<Circular_Image_View>(R.id.profilePictureView).setBorderColor(
            ViewUtils.getColorSafe(this, R.color.lbPrimaryColor))

        findViewById<LinearLayout>(R.id.id_active_help_back_button).setOnClickListener(View.OnClickListener { v -> this@ProfileActivity.onBackPressed() })
        findViewById<View>(R.id.search_relative_layout).setOnClickListener(onSearchClickListener)

        val sos = findViewById<SupportButton?>(R.id.supportButton)
        // The lookup is nullable, so a layout without supportButton skips the reset.
        sos?.resetAppearance()
    }

    /**
     * StateCallback entry from the search view; it passes the open state on to setSearchVisible.
     */
    override fun onStateChanged(opened: Boolean) {
        setSearchVisible(opened)
    }

    /**
     * Starts SearchResultsActivity with the query under "SearchQuery" and the filters as JSON text
     * under "Filter". Through Kotlin's nullable toString, a null array is sent as the text "null".
     */
    override fun onJsonLoaded(search_query: String, jsonFilters: JSONArray?) {
        val resultsIntent = Intent(this, SearchResultsActivity::class.java)
        resultsIntent.putExtra("SearchQuery", search_query)
        resultsIntent.putExtra("Filter", jsonFilters.toString())

        startActivity(resultsIntent)
    }

    /**
     * Passes the password and dialog on to showTfaCodesWebService, which dismisses that dialog
     * once the request returns.
     */
    override fun onDialogAction(password: String?, dialog: Dialog) {
        showTfaCodesWebService(password, dialog)
    }

    /**
     * Unregisters the receiver registered in onCreate, so no network broadcast reaches a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.unregisterFromManager(connectivityReceiver,
            LocalBroadcastManager.getInstance(this))
    }

    /**
     * Closes the popup, then picks the action by comparing the row's optionTextView text with the
     * three option strings through ViewUtils.equalsIgnoreCase. Rows that are not LinearLayout are
     * ignored. Library uses request code 0 and camera 1888, the values onActivityResult checks.
     */
    private fun onPhotoOptionSelected(options: ListPopupWindow, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        options.dismiss()
        if (view is LinearLayout) {
            val text = view.findViewById<View?>(R.id.optionTextView) as TextView

            val option = text.getText().toString()
            if (ViewUtils.equalsIgnoreCase(option, resources.getString(R.string.DELETE_PROFILE_PICTURE))) {
                deletePhoto()
            } else {
                val intent: Intent?

                if (ViewUtils.equalsIgnoreCase(option, resources.getString(R.string.PHOTO_LIBRARY))) {
                    val photoPickerIntent = Intent()
                    photoPickerIntent.setType("image/*")
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT)
                    intent = Intent.createChooser(photoPickerIntent, "Select File")
                    startActivityForResult(intent, 0)
                } else if (ViewUtils.equalsIgnoreCase(option, resources.getString(R.string.CAMERA))) {
                    intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent, 1888)
                }
            }
        }
    }

    /**
     * Stores the bitmap in the repository under user's uid and also applies it as the session
     * user's avatar.
     */
    private fun saveProfilePicture(bmImg: Bitmap?) {
        pictureManager?.savePicture(user?.getUid(), bmImg)

        LBApplication.Companion.getApplication(this)?.userSession?.loggedUser?.applyAvatar(this, bmImg)
    }

    /**
     * Wraps a field value in the nested form the profile fields use, so "Paris" becomes
     * {"und":[{"value":"Paris"}]}. If a JSONException occurs, the empty object {} is returned
     * instead.
     */
    private fun toJsonValue(fieldValue: String?): JSONObject {
        val jsonObj = JSONObject()
        try {
            jsonObj.put("value", fieldValue)
            val jsonArray = JSONArray()
            jsonArray.put(jsonObj)
            val jsonObj1 = JSONObject()
            jsonObj1.put("und", jsonArray)
            return jsonObj1
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return JSONObject()
    }
}
