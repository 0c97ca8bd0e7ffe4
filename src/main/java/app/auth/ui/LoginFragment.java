package app.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callbacks.HostCallbacks;
import app.callbacks.SettingsCallback;
import app.callbacks.TextCallback;
import app.dialogs.FingerprintDialog;
import app.resources.ViewIds;
import app.session.CredentialsManager;
import app.session.FingerprintAuthenticator;
import app.session.LoginManager;
import app.meeting.SessionGroups;
import app.session.LocalGroupsManager;
import app.session.RememberMePolicyManager;
import app.util.ViewUtils;

import com.alsavio.LB_Activities.LB_Activity_Tabs;
import com.alsavio.LB_Activities.SamlConnectionActivity;
import com.alsavio.LB_Custom_Views.CustomProgressDialog;
import com.alsavio.LB_Objects.CountryContacts;
import com.alsavio.LB_Objects.LBApplication;
import com.alsavio.R;

/**
 * Login page (page 0 of the login pager): username and password, remember me, the SAML switch and
 * the login button; a fingerprint button when fingerprint sign-in is activated. The login itself
 * runs through LoginManager, off the main thread, and its result code is handled by
 * LoginManager.handleLoginResult. Without a network, stored credentials open the app offline.
 */
public final class LoginFragment extends BaseFragment implements TextCallback {

    private static final ExecutorService loginExecutor = Executors.newSingleThreadExecutor();

    private EditText usernameInput;
    private EditText passwordInput;
    private View passwordLayout;
    private SwitchCompat rememberMeSwitch;
    private SwitchCompat samlSwitch;
    private View fingerprintButton;

    private LoginManager loginManager;
    private CustomProgressDialog progressDialog;
    private FingerprintDialog fingerprintDialog;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usernameInput = view.findViewById(R.id.login_username_edit_text);
        passwordInput = view.findViewById(R.id.login_password_edit_text);
        passwordLayout = view.findViewById(R.id.login_password_layout);
        rememberMeSwitch = view.findViewById(R.id.remember_me_switch);
        samlSwitch = view.findViewById(R.id.mode_switch);
        fingerprintButton = view.findViewById(R.id.login_fingerprint_button);

        rememberMeSwitch.setChecked(ViewUtils.INSTANCE.isRememberMeChecked(requireActivity()));
        // A user known to sign in through SAML gets the switch on and no password field.
        String samlUser = requireActivity()
                .getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
                .getString("usernameHasSaml", null);
        if (samlUser != null && samlUser.length() > 0) {
            usernameInput.setText(samlUser);
            samlSwitch.setChecked(true);
        }
        ViewUtils.INSTANCE.setVisibleOrGone(passwordLayout, !samlSwitch.isChecked());
        samlSwitch.setOnCheckedChangeListener((button, checked) ->
                ViewUtils.INSTANCE.setVisibleOrGone(passwordLayout, !checked));

        view.findViewById(R.id.login_button).setOnClickListener(clickedView -> onLoginClick());
        view.findViewById(R.id.forgot_password_text_view).setOnClickListener(clickedView -> {
            HostCallbacks listener = getListener();
            if (listener != null) {
                listener.onHide();
            }
        });
        fingerprintButton.setOnClickListener(clickedView -> showBiometricPrompt());
        ViewUtils.INSTANCE.setVisibleOrGone(fingerprintButton,
                FingerprintAuthenticator.Companion.getInstance(requireContext()).isActivated());

        HostCallbacks listener = getListener();
        if (listener != null) {
            // Expired offline data is removed and pending crash reports are sent when the login
            // page comes up.
            listener.onContext(requireContext());
            listener.onLoading(false);
        }
    }

    @Override
    public void onDestroyView() {
        ViewUtils.INSTANCE.dismissDialog(progressDialog);
        ViewUtils.INSTANCE.dismissDialog(fingerprintDialog);
        super.onDestroyView();
    }

    /**
     * Shows the credentials form and stops a fingerprint prompt that may be running.
     */
    public void showConnectLayout() {
        if (getView() == null) {
            return;
        }
        FingerprintAuthenticator.Companion.getInstance(requireContext()).cancelAuthentication();
        ViewUtils.INSTANCE.dismissDialog(fingerprintDialog);
        usernameInput.requestFocus();
    }

    /**
     * Opens the fingerprint prompt; a recognised fingerprint signs in with the stored credentials
     * (onBack).
     */
    public void showBiometricPrompt() {
        if (getView() == null) {
            return;
        }
        Context context = requireContext();
        fingerprintDialog = new FingerprintDialog(context);
        fingerprintDialog.showHelpDialog();
        fingerprintDialog.show();
        FingerprintAuthenticator.Companion.getInstance(context).startAuthentication(this);
    }

    /**
     * Fills the form again when the user comes back from the TFA page. uid and loginHash belong to
     * the abandoned TFA challenge; the next login starts a new one.
     */
    /** The server forces SAML for this user: the switch turns on and the sign-in goes to the identity provider. */
    public void forceSaml(String username, boolean forced) {
        usernameInput.setText(username);
        samlSwitch.setChecked(forced);
        if (forced) {
            startSamlLogin(username, true);
        }
    }

    public void prefillCredentials(String uid, String loginHash, String username, String passwordSha256) {
        if (getView() == null) {
            return;
        }
        if (username != null) {
            usernameInput.setText(username);
        }
        if (passwordSha256 != null) {
            passwordInput.setText(passwordSha256);
        }
        showConnectLayout();
    }

    private void onLoginClick() {
        String username = String.valueOf(usernameInput.getText()).trim();
        if (username.isEmpty()) {
            usernameInput.setError(getString(R.string.LOGIN_ERROR));
            return;
        }
        if (samlSwitch.isChecked()) {
            startSamlLogin(username, false);
            return;
        }
        String password = String.valueOf(passwordInput.getText());
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.LOGIN_ERROR));
            return;
        }
        login(username, password, rememberMeSwitch.isChecked());
    }

    private LoginManager getLoginManager() {
        if (loginManager == null) {
            FragmentActivity activity = requireActivity();
            // The login activity is the com.alsavio.LB_Activities.BaseFragment activity LoginManager works
            // with (not this package's BaseFragment).
            loginManager = new LoginManager((com.alsavio.LB_Activities.BaseFragment) activity);
            if (activity instanceof SettingsCallback) {
                loginManager.setTfaController((SettingsCallback) activity);
            }
        }
        return loginManager;
    }

    private void login(String username, String password, boolean rememberMe) {
        final Activity activity = requireActivity();
        RememberMePolicyManager.Companion.setSwitchChecked(activity, rememberMe);
        if (!ViewUtils.INSTANCE.isNetworkConnected(activity)) {
            loginOffline(activity, username, password);
            return;
        }
        final LoginManager manager = getLoginManager();
        showSignInProgress(activity);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        loginExecutor.execute(() -> {
            final String resultCode = manager.login(username, password, rememberMe, true, activity);
            mainHandler.post(() -> {
                ViewUtils.INSTANCE.dismissDialog(progressDialog);
                if (activity.isFinishing()) {
                    return;
                }
                // The first argument marks a TFA code resend, which this is not.
                manager.handleLoginResult(false, resultCode, password, username, true);
            });
        });
    }

    private void showSignInProgress(Activity activity) {
        progressDialog = new CustomProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.SIGN_IN_PROGRESS));
        progressDialog.show();
    }

    /**
     * Without a network, the credentials are checked against the stored hashes and the app opens
     * offline on a match.
     */
    private void loginOffline(Activity activity, String username, String password) {
        if (!getLoginManager().hasStoredCredentials(username, password)) {
            ViewUtils.INSTANCE.showInfoDialog(activity, getString(R.string.ERROR),
                    getString(R.string.LOGIN_ERROR_NO_INTERNET));
            return;
        }
        LBApplication application = LBApplication.Companion.getApplication(activity);
        if (application != null) {
            application.setLoginStatus(CountryContacts.ConnectionMode.ModeOffline);
            application.setLoggedIn(true);
            // The main screen shows the user and the groups the device keeps, as an online login's
            // answer would; the groups of no server are taken for groups the user left.
            application.getUserSession().getOrLoadUser(activity);
            SessionGroups storedGroups = LocalGroupsManager.Companion.getInstance(activity).getGroupsSnapshot();
            application.setGroupRepository(storedGroups);
            application.getGroupRepositories().put(storedGroups.getSession().getBaseUrl(), storedGroups);
        }
        activity.startActivity(new Intent(activity, LB_Activity_Tabs.class));
        activity.finish();
    }

    /**
     * Asks the server for the identity provider's address of this user, then opens it through
     * SamlConnectionActivity.
     */
    private void startSamlLogin(String username, boolean forced) {
        final Activity activity = requireActivity();
        if (!ViewUtils.INSTANCE.isNetworkConnected(activity)) {
            ViewUtils.INSTANCE.showInfoDialog(activity, getString(R.string.ERROR),
                    getString(R.string.LOGIN_ERROR_NO_INTERNET));
            return;
        }
        final LoginManager manager = getLoginManager();
        showSignInProgress(activity);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        loginExecutor.execute(() -> {
            final String link = manager.checkSamlUser(username);
            mainHandler.post(() -> {
                ViewUtils.INSTANCE.dismissDialog(progressDialog);
                if (activity.isFinishing()) {
                    return;
                }
                if (link == null || link.trim().isEmpty()) {
                    ViewUtils.INSTANCE.showInfoDialog(activity, activity.getString(R.string.ERROR),
                            activity.getString(R.string.LOGIN_ERROR));
                    return;
                }
                Intent intent = new Intent(activity, SamlConnectionActivity.class);
                intent.putExtra("OneTimeLinkExtra", link.trim());
                intent.putExtra("SamlUsername", username);
                intent.putExtra("ForceSaml", forced);
                activity.startActivity(intent);
            });
        });
    }

    /* --- fingerprint sensor (TextCallback) --- */

    @Override
    public void onTextSet(CharSequence text) {
        // Sensor error: the prompt closes and the failure dialog offers the password form.
        ViewUtils.INSTANCE.dismissDialog(fingerprintDialog);
        if (getContext() == null) {
            return;
        }
        FingerprintDialog failureDialog = new FingerprintDialog(requireContext());
        failureDialog.showFailureDialog(this::showConnectLayout);
        failureDialog.show();
    }

    @Override
    public void onClear() {
        // A finger that was not recognised: the prompt stays open for another try.
    }

    @Override
    public void onHelpText(CharSequence text) {
        // Sensor hints need no action; the prompt stays open.
    }

    @Override
    public void onBack() {
        ViewUtils.INSTANCE.dismissDialog(fingerprintDialog);
        if (getContext() == null) {
            return;
        }
        CredentialsManager credentials = CredentialsManager.Companion.getOrCreate(requireContext());
        String username = credentials.getStoredUsername();
        String password = credentials.getStoredPassword();
        if (username.isEmpty() || password.isEmpty()) {
            showConnectLayout();
            return;
        }
        login(username, password, true);
    }
}
