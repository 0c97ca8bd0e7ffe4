/*
 * Lets the user enter an e-mail address for a password reset and hands a valid address to the host
 * activity through the listener kept by BaseFragment. The screen is set up in onViewCreated. It
 * picks which message to show from emailSent, prefills the stored address, and wires the confirm
 * click. It also adds a watcher that disables the button while the field is blank. Finally it runs
 * a clipboard paste that was requested before the view existed, so callers may ask for a paste at
 * any point in the lifecycle.
 */
package app.auth.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.resources.ViewIds;
import app.callbacks.HostCallbacks;
import app.session.CredentialsManager;
import app.util.ValidationKt;
import app.util.ViewUtils;

import com.alsavio.R;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ForgotPasswordFragment extends BaseFragment {

    /**
     * Built with a null marker; create returns a fresh fragment each time, with no arguments set.
     */
    public static final Factory Factory = new Factory(null);
    /**
     * Copied from the "email" argument in onCreate and stays null when the fragment has no
     * arguments.
     */
    private String email;
    /**
     * Read only in onViewCreated, so setEmailSent must be called before the view is created; a
     * later call changes nothing on screen until the view is rebuilt.
     */
    private boolean emailSent;
    /**
     * Set when a paste is asked for before the view exists; onViewCreated then performs the paste,
     * which clears it again.
     */
    private boolean pastePending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.email = arguments.getString("email");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    public final void setEmailSent() {
        this.emailSent = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The instructions and the sent message are never both visible.
        super.onViewCreated(view, savedInstanceState);
        this.getView().findViewById(ViewIds.instructions).setVisibility(this.emailSent ? View.GONE : View.VISIBLE);
        this.getView().findViewById(ViewIds.emailSentMessage).setVisibility(this.emailSent ? View.VISIBLE : View.GONE);
        // The stored address is used only when non-empty; an empty value leaves the field as
        // inflated.
        CharSequence storedEmail = CredentialsManager.Companion.getOrCreate(this.requireContext()).getStoredEmail();
        boolean hasStoredEmail = false;
        if (storedEmail.length() > 0) {
            hasStoredEmail = true;
        }

        if (hasStoredEmail) {
            ((TextInputEditText)this.getView().findViewById(ViewIds.emailInput)).setText(storedEmail);
        }

        View confirmButton = this.getView().findViewById(ViewIds.confirmButton);
        ((LinearLayout)confirmButton).setOnClickListener(clickedView -> onConfirmClick(this, clickedView));
        ((TextInputEditText)this.getView().findViewById(ViewIds.emailInput)).addTextChangedListener((TextWatcher)(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ViewUtils viewUtils = ViewUtils.INSTANCE;
                boolean blank = viewUtils.isBlank(s);
                View confirmButton = ForgotPasswordFragment.this.getView().findViewById(ViewIds.confirmButton);
                viewUtils.setButtonDisabled(blank, confirmButton);
            }
        }));
        // Runs after the watcher is attached, so a pasted address also updates the confirm button
        // state.
        if (pastePending) {
            pasteClipboardCode();
        }
    }

    private static final void onConfirmClick(ForgotPasswordFragment fragment, View view) {
        String email = String.valueOf(((TextInputEditText) fragment.getView().findViewById(ViewIds.emailInput)).getText());
        // An invalid address keeps the user here with an error on the field whose message includes
        // the typed text; a valid one goes to the host, and is dropped if the activity is not
        // HostCallbacks.
        if (!ValidationKt.isValidEmail(email)) {
            TextInputEditText editText = fragment.getView().findViewById(ViewIds.emailInput);
            Object[] formatArgs = new Object[]{email};
            String message = fragment.getResources().getString(R.string.RESET_PASSWORD_ERROR, formatArgs);
            editText.setError(message);
        } else {
            HostCallbacks listener = fragment.getListener();
            if (listener != null) {
                listener.onEmailSubmitted(email);
            }
        }
    }

    /**
     * Puts a copied e-mail address from the clipboard into the field, for example after a reset
     * link that was no longer valid. Anything that is not a valid e-mail is left out.
     */
    public final void pasteClipboardCode() {
        // The page may not be attached yet: it pastes once its view is created.
        if (getView() == null) {
            pastePending = true;
            return;
        }
        // Cleared before reading the clipboard so a deferred paste runs only once per request.
        pastePending = false;
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first clip item is considered; an empty or text-less clipboard leaves the field
        // unchanged.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }
        String code = clip.getItemAt(0).getText().toString().trim();
        if (ValidationKt.isValidEmail(code)) {
            ((TextInputEditText) getView().findViewById(ViewIds.emailInput)).setText(code);
        }
    }

    public static final class Factory {
        public final ForgotPasswordFragment create() {
            return new ForgotPasswordFragment();
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

}
