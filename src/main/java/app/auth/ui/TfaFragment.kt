/*
 * Shows a two-factor code prompt and passes the entered code, together with the stored login
 * details, to the host activity through SubmitCallbacks. The login state (the Participant helper,
 * username, password and flags) comes from arguments read in onCreate, from configure, or from
 * saved state restored in onViewCreated. onSaveInstanceState writes the same keys back.
 * onViewCreated binds the activity as the callbacks before onResume wires the listeners. onResume
 * also restyles the prompt for the helper's tfaMethod, limits the code length and pastes in a
 * six-character clipboard code. The new-code button calls onUpdate for the sms method and onSave
 * for any other method.
 */
package app.auth.ui

import android.content.ClipboardManager
import com.alsavio.LB_Objects.LogEvent
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.resources.ViewIds
import app.callbacks.SubmitCallbacks
import app.util.Participant
import app.util.ViewUtils
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

open class TfaFragment : Fragment() {

    private var tfaLoginHelper: Participant? = null;
    private var username: String? = null;
    private var password: String? = null;
    private var rememberMe: Boolean = false;
    private var autoLogin: Boolean = false;
    private var callbacks: SubmitCallbacks? = null;
    /**
     * Null until configure, arguments or saved state set it. onCreate turns a remaining null into
     * false before anything reads it.
     */
    private var resettingPassword: Boolean? = null;

    companion object {

        /**
         * Sets no arguments. Unless configure is called or arguments are added, onResume finds no
         * helper and wires no listeners.
         */
        fun newInstance(): TfaFragment {
            return TfaFragment();
        }

    }

    /**
     * The string match is exact and case-sensitive, so only "sms" goes to onUpdate with uid and
     * loginHash. "totp" and every other method go to onSave, which also gets the username and
     * password. If no callbacks are bound, the click does nothing.
     */
    private fun onSendCodeClicked(method: String, tfaLoginHelper: Participant, view: View) {

        if (method.equals("sms")) {

            val tfaCallbacks = callbacks;
            if (tfaCallbacks != null) {
                tfaCallbacks.onUpdate(tfaLoginHelper.uid, tfaLoginHelper.loginHash);
            }

        } else {

            val tfaCallbacks = callbacks;
            if (tfaCallbacks != null) {
                tfaCallbacks.onSave(tfaLoginHelper.uid, tfaLoginHelper.loginHash, username, password);
            }

        }

    }

    /**
     * A missing callbacks object is logged and the tap is dropped. Otherwise the code is submitted
     * with the stored login state. username, password, rememberMe and autoLogin are read from the
     * fields at click time, while uid and loginHash are the values captured in onResume.
     */
    private fun onVerifyClicked(uid: String?, loginHash: String?, view: View) {

        val tfaCallbacks = callbacks;
        if (tfaCallbacks == null) {
            LBApplication.getApplication(requireContext())?.addLog(LogEvent("tfaCallbacks is null during TFA challenge."));
        }

        tfaCallbacks ?: return

        // The trim below removes leading and trailing characters at or below space, so " 123456\n"
        // is sent as "123456".
        val challenge: String = requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).text.toString();

        (tfaCallbacks).onSubmit(challenge.trim { it <= ' ' }, resettingPassword, uid, loginHash, username, password, rememberMe, autoLogin);
    }

    /**
     * The keyboard's Done action submits the same way as the confirm button and returns true to
     * consume the event, even when callbacks are missing and only a log is written. Any other
     * action returns false, so default handling goes on.
     */
    private fun onEditorAction(uid: String?, loginHash: String?, view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        when (actionId) {

            EditorInfo.IME_ACTION_DONE -> {

                val tfaCallbacks = callbacks;
                if (tfaCallbacks == null) {
                    LBApplication.getApplication(requireContext())?.addLog(LogEvent("tfaCallbacks is null during TFA challenge."));
                }

                if (tfaCallbacks != null) {

                    val challenge: String = requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).text.toString();

                    (tfaCallbacks).onSubmit(challenge.trim { it <= ' ' }, resettingPassword, uid, loginHash, username, password, rememberMe, autoLogin);
                }

            }

            else -> { return false; }

        }

        return true

    }

    /**
     * Only an exact "totp" gets the number keyboard, hides the secondary text and relabels the
     * new-code button as the fallback. Every other method shows the secondary text, uses a plain
     * text keyboard and keeps the new-code label.
     */
    private fun updateForTfaMethod(method: String) {
        val totp: Boolean = method.equals("totp");
        if (totp) {

            requireView().findViewById<TextView>(ViewIds.tfaSecondaryText).visibility = View.GONE

            requireView().findViewById<TextView>(ViewIds.tfaHelpText).text = getString(R.string.TFA_TOTP_HELP)

            // show numeric pad
            requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).inputType = InputType.TYPE_CLASS_NUMBER
            requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).hint = getString(R.string.TFA_TOTP_PLACEHOLDER)

            requireView().findViewById<TextView>(ViewIds.tfaNewCodeButton).text = getString(R.string.TFA_FALLBACK)

        } else {

            requireView().findViewById<TextView>(ViewIds.tfaSecondaryText).visibility = View.VISIBLE

            requireView().findViewById<TextView>(ViewIds.tfaHelpText).text = getString(R.string.TFA_HELP)

            // show text pad
            requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).inputType = InputType.TYPE_CLASS_TEXT
            requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).hint = getString(R.string.TFA_PLACEHOLDER)

            requireView().findViewById<TextView>(ViewIds.tfaNewCodeButton).text = getString(R.string.TFA_NEW_CODE)

        }
    }

    /**
     * Fills the field only when the clipboard's first item is text of exactly six characters. An
     * empty clipboard, a non-text item or any other length leaves the field as it was.
     */
    private fun pasteClipboardCode() {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val code = clipboard.primaryClip?.getItemAt(0)?.text?.toString();
        if (code != null) {

            if (code.length == 6) {

                requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).setText(code);

            }

        }
    }

    /**
     * Stores the login state. If the view already exists the prompt is restyled now, otherwise
     * onResume does it. Listeners already wired keep the helper, uid, loginHash and method they
     * captured, so a helper passed here after resume only changes the styling and the saved state.
     */
    fun configure(resettingPassword: Boolean, tfaLoginHelper: Participant, username: String?, password: String?, rememberMe: Boolean, autoLogin: Boolean) {
        this.resettingPassword = resettingPassword;
        this.tfaLoginHelper = tfaLoginHelper;
        this.username = username;
        this.password = password;
        this.rememberMe = rememberMe
        this.autoLogin = autoLogin

        val curView = view;
        if (curView != null) {
            updateForTfaMethod(tfaLoginHelper.tfaMethod);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        // getBoolean gives false for a missing key, so resettingPassword can stay null only when
        // there are no arguments.
        val state: Bundle? = arguments;
        if (state != null) {
            resettingPassword = state.getBoolean("resettingPassword")
            username = state.getString("username")
            password = state.getString("password")
            tfaLoginHelper = state.getParcelable("tfaLoginHelper")
            rememberMe = state.getBoolean("rememberMe");
        }

        if (resettingPassword == null) {
            resettingPassword = false;
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_login_tfa, container, false)
    }

    override fun onResume() {
        super.onResume();

        // paste a six-character code from the clipboard into the prompt
        pasteClipboardCode();

        // Without a helper nothing is wired, so the confirm button and the new-code button do
        // nothing.
        val tfaLoginHelper = tfaLoginHelper;
        if (tfaLoginHelper == null) {
            return
        }

        // copy key fields locally
        val uid : String? = tfaLoginHelper.uid;
        val loginHash : String? = tfaLoginHelper.loginHash;
        val method : String = tfaLoginHelper.tfaMethod;

        // maybe limit number of characters
        val typeGuide: Int? = tfaLoginHelper.rank;
        // A positive rank becomes the maximum length, so rank 6 stops typing after six characters.
        // A null, zero or negative rank sets an empty filter array, which also removes a limit set
        // on an earlier resume.
        if (typeGuide != null && typeGuide > 0) {
            requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(typeGuide)));
        } else {
            requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).setFilters(arrayOf<InputFilter>());
        }

        updateForTfaMethod(method);

        // Captures this resume's helper and method, so later configure calls do not change what
        // the button sends.
        requireView().findViewById<TextView>(ViewIds.tfaNewCodeButton).setOnClickListener({ view -> onSendCodeClicked(method, tfaLoginHelper, view) });

        // The button starts disabled. The watcher below enables it once the field holds non-blank
        // text and disables it again when the field is blank.
        ViewUtils.setButtonDisabled(true, requireView().findViewById<View>(ViewIds.confirmSendTFA) as View)
        requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val disabled: Boolean = ViewUtils.isBlank(s)
                ViewUtils.setButtonDisabled(disabled, requireView().findViewById<View>(ViewIds.confirmSendTFA) as View)
            }
        })

        // The confirm button and the keyboard Done action share one submit path and use the uid
        // and loginHash captured above.
        requireView().findViewById<LinearLayout>(ViewIds.confirmSendTFA).setOnClickListener({ view -> onVerifyClicked(uid, loginHash, view) });
        requireView().findViewById<EditText>(ViewIds.tfaCodeEditText).setOnEditorActionListener({ view, actionId, keyEvent -> onEditorAction(uid, loginHash, view, actionId, keyEvent) })

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState);

        // A null resettingPassword is saved as false.
        outState.putBoolean("resettingPassword", resettingPassword ?: false);

        // A null helper, username or password is left out and comes back as null when restored.
        tfaLoginHelper?.let { outState.putParcelable("tfaLoginHelper", it) }
        username?.let { outState.putString("username", it) }
        password?.let { outState.putString("password", it) }
        outState.putBoolean("rememberMe", rememberMe);
        outState.putBoolean("autoLogin", autoLogin);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        // Callbacks are bound, and saved state restored, only when the host activity implements
        // SubmitCallbacks.
        if (requireActivity() is SubmitCallbacks) {
            callbacks = requireActivity() as SubmitCallbacks;
            // This runs after onCreate, so restored values replace those read from arguments,
            // including autoLogin.
            if (savedInstanceState != null) {
                resettingPassword = savedInstanceState.getBoolean("resettingPassword");
                tfaLoginHelper = savedInstanceState.getParcelable("tfaLoginHelper");
                username = savedInstanceState.getString("username");
                password = savedInstanceState.getString("password");
                rememberMe = savedInstanceState.getBoolean("rememberMe");
                autoLogin = savedInstanceState.getBoolean("autoLogin");
            }
        }
    }
}
