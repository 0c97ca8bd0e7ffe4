/*
 * Lets the user set a new password in one of three modes: resetting with a token, creating an
 * offline password kept on the device, or a forced change that also asks for the current password.
 * setPasswordChangeArgs must supply the uid and action before the view is created, or
 * onViewCreated must restore them from the saved Bundle; without both, the screen wires up
 * nothing. On submit, the fragment reads the two password fields and checks that they match. It
 * then either stores the credentials locally, or runs an AsyncTask that calls
 * LoginManager.changePassword, shows a loading dialog meanwhile, and reports success to the host
 * activity through HostCallbacks.
 */
package app.auth.ui

import android.os.AsyncTask
import com.alsavio.LB_Objects.LogEvent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callbacks.HostCallbacks
import app.belvenor.WebServiceClient
import app.resources.ViewIds
import app.session.CredentialsManager
import app.session.LoginManager
import app.util.ViewHelper
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Custom_Views.PasswordForceView
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

class PasswordChangeFragment : Fragment() {
    /**
     * The mode decides which help text appears, whether the current-password area is visible, and
     * what submitPasswordChange does with the new password.
     */
    enum class PasswordManagementAction {
        Reset,
        CreateOfflinePassword,
        Force
    }

    /**
     * Bundle keys that onSaveInstanceState writes and onViewCreated reads back; both sides must
     * use the same constants.
     */
    private val KEY_UID = "uid"
    private val KEY_USERNAME = "username"
    private val KEY_EMAIL = "email"
    private val KEY_ACTION = "action"
    private val KEY_RESET_TOKEN = "resetToken"

    private var uid: String? = null

    var username: String? = null
        private set

    var email: String? = null
        private set

    var resetToken: String? = null
        private set

    var action: PasswordManagementAction? = null
        private set

    /**
     * Set only in onViewCreated, and only when the host activity implements HostCallbacks;
     * otherwise it stays null and every onResponse call is skipped.
     */
    var listener: HostCallbacks? = null
        private set
    /**
     * Both network tasks share this dialog: each onPreExecute dismisses any earlier dialog before
     * replacing it, and handleResult dismisses it when the call ends.
     */
    private var loadingDialog: CustomProgressDialog? = null

    companion object {
        fun newInstance() = PasswordChangeFragment()
    }

    private fun setViewEnabled(
        view: TextView, newPasswordEmpty: Boolean, confirmPasswordEmpty: Boolean
    ) {
        // The button is enabled only when both fields hold text; for example, a new password "abc"
        // with an empty confirmation gives false, so the button is disabled.
        ViewUtils.setEnabledWithAlpha(view, !newPasswordEmpty && !confirmPasswordEmpty)
    }

    /**
     * Reads the field values at click time and passes the confirmation field first and the new
     * password later, in the parameter order of submitPasswordChange.
     */
    private fun onSubmitClicked(uid: String, action: PasswordManagementAction, view: View) {
        val username = this.username
        val email = this.email
        val resetToken = this.resetToken
        submitPasswordChange(
            uid,
            username,
            email,
            requireView().findViewById<EditText>(ViewIds.confirmPassword).text.toString(),
            action,
            requireView().findViewById<EditText>(ViewIds.newPassword).text.toString(),
            resetToken
        )
    }

    fun submitPasswordChange(
        uid: String,
        username: String?,
        email: String?,
        newPasswordConfirmation: String,
        action: PasswordManagementAction,
        newPassword: String,
        resetToken: String?
    ) {
        // Every action checks that the new password matches its confirmation before it sends
        // or stores newPassword.
        if (newPassword != newPasswordConfirmation) {
            ViewUtils.showInfoDialog(
                requireActivity(), resources.getString(R.string.ERROR),
                resources.getString(R.string.NEW_PASS_CONFIRM_MUST_MATCH)
            )
            return
        }
        // Reset sends nothing when no token is present; CreateOfflinePassword makes no network
        // call and reports to the listener at once; Force contacts the server using the current
        // password.
        when (action) {
            PasswordManagementAction.Reset -> {
                if (resetToken != null) {
                    resetPasswordWithToken(uid, resetToken, newPassword)
                }
            }

            PasswordManagementAction.CreateOfflinePassword -> {
                CredentialsManager.getOrCreate(
                    requireActivity()
                )
                    .storeCredentials(username ?: "", newPassword, email ?: "")
                listener?.onResponse(action)
            }

            PasswordManagementAction.Force -> {
                changePasswordForUser(uid, newPassword)
            }
        }
    }

    /**
     * Sends the request only when a network connection is present. The request carries the token
     * and no current password. On success the web session is reset and the listener receives the
     * fragment's action property, since this method takes no action parameter.
     */
    fun resetPasswordWithToken(uid: String, passResetToken: String, newPassword: String) {
        if (!ViewUtils.isNetworkConnected(requireActivity())) {
            ViewUtils.showInfoDialog(
                requireActivity(),
                "", resources.getString(R.string.RESET_PASSWORD_ERROR_NO_INTERNET)
            )
        } else {
            LBApplication.getApplication(requireActivity())?.addLog(LogEvent("Sending new password"))

            object : AsyncTask<Void?, Void?, Boolean>() {
                override fun doInBackground(vararg params: Void?): Boolean {
                    // Runs off the main thread; the Boolean it returns is passed to onPostExecute.
                    return WebServiceClient.isSuccessful(
                        LoginManager.changePassword(
                            uid,
                            passResetToken,
                            newPassword,
                            null
                        )
                    )
                }

                private fun handleResult(success: Boolean) {
                    ViewUtils.dismissDialog(loadingDialog)
                    // The task can finish after the fragment has left its activity, when
                    // requireActivity and resources would throw; so the dialog is dismissed first
                    // and the rest is skipped.
                    if (!isAdded) return
                    if (success) {
                        ViewUtils.showInfoDialog(
                            requireActivity(), resources.getString(R.string.SUCCESS),
                            resources.getString(R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS)
                        )
                        // The session is reset only after the server accepted the new password,
                        // and before the host is told, so whatever the host does next starts from
                        // a fresh session.
                        WebServiceClient.getInstance().resetSession(requireActivity())
                        listener?.onResponse(action)
                    } else {
                        ViewUtils.showInfoDialog(
                            requireActivity(), resources.getString(R.string.ERROR),
                            resources.getString(R.string.UNKNOWN_ERROR)
                        )
                    }
                }

                // onPostExecute runs on the main thread, so all the dialog and view work in
                // handleResult happens there.
                override fun onPostExecute(success: Boolean) {
                    handleResult(success)
                }

                // Runs on the main thread before doInBackground, so the loading dialog is visible
                // for the whole request.
                override fun onPreExecute() {
                    super.onPreExecute()
                    ViewUtils.dismissDialog(loadingDialog)
                    loadingDialog = CustomProgressDialog(requireActivity())
                    ViewHelper.showMessageDialog(
                        loadingDialog!!,
                        resources.getString(R.string.LOADING)
                    )
                }
            }.execute()
        }
    }

    /**
     * Follows the same flow as resetPasswordWithToken, except that the request carries the current
     * password and a null token.
     */
    fun changePasswordForUser(uid: String, newPassword: String) {
        if (!ViewUtils.isNetworkConnected(requireActivity())) {
            ViewUtils.showInfoDialog(
                requireActivity(),
                "", resources.getString(R.string.RESET_PASSWORD_ERROR_NO_INTERNET)
            )
        } else {
            LBApplication.getApplication(requireActivity())?.addLog(LogEvent("Sending new password"))

            // Read here on the main thread so the background work touches no view.
            val currentPassword =
                requireView().findViewById<EditText>(ViewIds.currentPassword).text.toString()
            object : AsyncTask<Void?, Void?, Boolean>() {
                override fun doInBackground(vararg params: Void?): Boolean {
                    return WebServiceClient.isSuccessful(
                        LoginManager.changePassword(
                            uid, null, newPassword,
                            currentPassword
                        )
                    )
                }

                private fun handleResult(success: Boolean) {
                    ViewUtils.dismissDialog(loadingDialog)
                    if (!isAdded) return
                    if (success) {
                        ViewUtils.showInfoDialog(
                            requireActivity(), resources.getString(R.string.SUCCESS),
                            resources.getString(R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS)
                        )
                        WebServiceClient.getInstance().resetSession(requireActivity())
                        listener?.onResponse(action)
                    } else {
                        ViewUtils.showInfoDialog(
                            requireActivity(), resources.getString(R.string.ERROR),
                            resources.getString(R.string.UNKNOWN_ERROR)
                        )
                    }
                }

                override fun onPostExecute(success: Boolean) {
                    handleResult(success)
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    ViewUtils.dismissDialog(loadingDialog)
                    loadingDialog = CustomProgressDialog(requireActivity())
                    loadingDialog?.let {
                        ViewHelper.showMessageDialog(
                            it,
                            resources.getString(R.string.LOADING)
                        )
                    }
                }
            }.execute()
        }
    }

    /**
     * Stores the values that onViewCreated and submitPasswordChange use; call it before the view
     * is created on first display, because a fresh fragment has no saved state to fall back on.
     */
    fun setPasswordChangeArgs(
        uid: String, username: String?, email: String?,
        action: PasswordManagementAction, resetToken: String?
    ) {
        this.uid = uid
        this.username = username
        this.email = email
        this.action = action
        this.resetToken = resetToken
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_password_change, container, false)
        return view
    }

    /**
     * Only non-null values are written, so a missing key reads back as null in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        uid?.let { outState.putString(KEY_UID, it) }
        username?.let { outState.putString(KEY_USERNAME, it) }
        email?.let { outState.putString(KEY_EMAIL, it) }
        resetToken?.let { outState.putString(KEY_RESET_TOKEN, it) }
        action?.let { outState.putSerializable(KEY_ACTION, it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a HostCallbacks activity, the method returns before any listener, click handler
        // or text watcher is attached.
        if (requireActivity() !is HostCallbacks) return
        listener = requireActivity() as HostCallbacks

        // Restore the saved state
        savedInstanceState?.let {
            uid = it.getString(KEY_UID)
            username = it.getString(KEY_USERNAME)
            email = it.getString(KEY_EMAIL)
            resetToken = it.getString(KEY_RESET_TOKEN)
            action = it.getSerializable(KEY_ACTION) as PasswordManagementAction?
        }
        // These local copies are captured by the click listener; if either is null, the layout
        // keeps its defaults and the submit button gets no click handler.
        val uid = this.uid ?: return
        val action = this.action ?: return

        // Change the view according to the action
        val forceContainer = requireView().findViewById<LinearLayout>(ViewIds.forceContainer)
        // Only Force shows the area that holds the current-password field.
        val forceVisibility =
            if (action == PasswordManagementAction.Force) View.VISIBLE else View.GONE
        forceContainer.visibility = forceVisibility

        val submitButton = requireView().findViewById<TextView>(ViewIds.submitButton)
        submitButton.setOnClickListener {
            onSubmitClicked(
                uid,
                action,
                it
            )
        }

        // Handle help text
        when (action) {
            PasswordManagementAction.Reset -> {
                val helpText = requireView().findViewById<TextView>(ViewIds.helpText)
                helpText.text = getString(R.string.CHANGE_MY_PASSWORD_HELP)
            }

            PasswordManagementAction.CreateOfflinePassword -> {
                val helpText = requireView().findViewById<TextView>(ViewIds.helpText)
                helpText.text = getString(R.string.CREATE_OFFLINE_PASSWORD)
            }

            else -> {}
        }

        // Disable button if the 2 edittext are empty
        var newPasswordEmpty = true
        // Both watchers share these two flags: each watcher updates its own flag and then
        // recomputes the button state from both.
        var confirmPasswordEmpty = true
        // The button starts disabled because both fields start empty.
        ViewUtils.setEnabledWithAlpha(submitButton, false)

        // Handle the password strength indicator
        requireView().findViewById<EditText>(ViewIds.newPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(editable: Editable?) {
                    // The strength bars are redrawn from the full new-password text after every
                    // edit.
                    requireView().findViewById<PasswordForceView>(ViewIds.passwordForce)
                        .updateStrengthBars(editable.toString())

                    // A null editable counts as non-empty, because null == 0 is false.
                    newPasswordEmpty = editable?.length == 0
                    setViewEnabled(
                        requireView().findViewById<TextView>(ViewIds.submitButton),
                        newPasswordEmpty, confirmPasswordEmpty
                    )
                }
            })

        requireView().findViewById<EditText>(ViewIds.confirmPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // This field updates its flag in onTextChanged rather than afterTextChanged;
                    // either way, the button follows the current content of the field.
                    confirmPasswordEmpty = (s.length <= 0)
                    setViewEnabled(
                        requireView().findViewById<TextView>(ViewIds.submitButton),
                        newPasswordEmpty, confirmPasswordEmpty
                    )
                }

                override fun afterTextChanged(s: Editable) {}
            })
    }
}
