/*
 * Passes SAML sign-in between the browser and the login screen. When started with a link extra, it
 * opens that link in a Custom Tab under request code 1010. The sign-in comes back as a deep link
 * through onCreate or onNewIntent; its path segments are packed into PayloadData and sent to
 * LB_Activity_Login along with the ForceSaml flag and the username. If the tab returns before any
 * deep link arrives, the login screen is started with SAMLLoginCancelled.
 */
package com.alsavio.LB_Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import com.alsavio.R;

import app.meeting.PayloadData;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.List;

public final class SamlConnectionActivity extends androidx.appcompat.app.AppCompatActivity {
    private final int samlRequestCode = 1010;
    private boolean forceSaml;
    private String samlUsername = "";
    /**
     * Set once a deep link has been forwarded, so a tab result that arrives later is not reported
     * as a cancel.
     */
    private boolean samlLinkHandled;

    private final void handleSamlUri(Uri data) {
        // Everything after the SAML login prefix is split on "/". If the prefix is missing, the
        // third argument makes substringAfter return the whole URI string, which is then split.
        // Example: the prefix followed by "a1/b2" gives ["a1", "b2"].
        List<String> keysList = StringsKt.split(StringsKt.substringAfter(data.toString(), "exampleapp://saml/login/", data.toString()), new String[]{"/"}, false, 0);
        PayloadData payloadData = new PayloadData(CollectionsKt.toList(keysList));

        Intent intent = new Intent(this, LB_Activity_Login.class);
        intent.putExtra("OneTimeLink", payloadData);
        intent.putExtra("ForceSaml", forceSaml);
        intent.putExtra("SamlUsername", samlUsername);
        samlLinkHandled = true;
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return for this request code is treated as a cancelled login, whatever resultCode
        // says, unless the deep link has already been handled.
        if (requestCode == samlRequestCode && !samlLinkHandled) {
            Intent intent = new Intent(this, LB_Activity_Login.class);
            intent.putExtra("SAMLLoginCancelled", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_time_link);
        String linkFromExtra = getIntent().getStringExtra("OneTimeLinkExtra");
        this.forceSaml = getIntent().getBooleanExtra("ForceSaml" , false);
        // getStringExtra returns null when the extra is absent, which replaces the "" default, and
        // that null is then forwarded as SamlUsername.
        this.samlUsername = getIntent().getStringExtra("SamlUsername");
        Uri data = getIntent() == null ? null : getIntent().getData();
        // A deep link in the launch intent takes priority over the link extra.
        if (data != null) {
            handleSamlUri(data);
        } else if (linkFromExtra != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .build();
            // Whitespace is trimmed before parsing, so a padded link still forms a valid URI.
            customTabsIntent.intent.setData(Uri.parse(StringsKt.trim((CharSequence) linkFromExtra).toString()));
            startActivityForResult(customTabsIntent.intent, samlRequestCode);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return;
        handleSamlUri(data);
    }
}
