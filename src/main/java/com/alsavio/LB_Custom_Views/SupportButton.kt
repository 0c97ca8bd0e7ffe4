/*
 * A support button that inflates its own layout and, when its inner support layout is tapped,
 * shows a popup of country contacts followed by a support email address. Tapping the email row
 * opens an email chooser with a block of app, device, network and user details. A row reading
 * "User guide" or "Guide utilisateur" opens a web guide in French or English, depending on the app
 * language. The constructor runs setCustomView, which must finish before any tap, because the
 * popup anchors to the layout it finds.
 */
package com.alsavio.LB_Custom_Views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import app.resources.ViewIds
import app.adapters.AccountLabelAdapter
import app.util.ViewUtils
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

class SupportButton : LinearLayout {
    private var application: LBApplication? = null
    private var supportLayout: LinearLayout? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomView(context)
    }

    /**
     * Returns the logged user's display name with leading and trailing whitespace and control
     * characters trimmed, but only when the application, session and logged user are all non-null.
     * Otherwise, or when the display name is null, it returns the backing field, which is empty
     * unless it has been set.
     */
    var userName: String = ""
        get() = if (application != null
            && application!!.userSession != null &&
            application!!.userSession?.loggedUser != null
        ) application!!.userSession?.loggedUser?.getDisplayName()?.trim { it <= ' ' } ?: field
        else field

    // Returns the connection type as Wifi, Mobile Data, or empty
    private fun connectionType(context: Context): String {
        // Wi-Fi is checked before mobile data, so a device connected to both reports "Wifi". If
        // neither is available and connected, the result is the label followed by an empty value.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiConnectionInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val cellularConnectionInfo =
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

        // Determine the connection type
        val connectionType = "Connection type : " + if (wifiConnectionInfo != null && // Check if WiFi is available
            wifiConnectionInfo.isAvailable && wifiConnectionInfo.detailedState == NetworkInfo.DetailedState.CONNECTED
        ) {
            "Wifi" // WiFi is connected
        } else if (cellularConnectionInfo != null && // Check if cellular data is available
            cellularConnectionInfo.isAvailable && cellularConnectionInfo.detailedState == NetworkInfo.DetailedState.CONNECTED
        ) {
            "Mobile Data" // Cellular data is connected
        } else {
            // No network connection
            ""
        }

        // Return the network type
        return connectionType
    }

    /**
     * Builds the block appended to the support email: a header line, the app version, the Android
     * release, the device name, the connection type and the user ID. A null userId becomes an
     * empty value after "UserID : ".
     */
    private fun buildSupportInfo(context: Context?, userId: String?): String {
        return ("""ExampleCorp
${if (context != null) ViewUtils.getAppVersion(context) else null}
Android ${Build.VERSION.RELEASE}
${ViewUtils.deviceName()}
${if (context != null) connectionType(context) else null}
UserID : ${userId ?: ""}""")
    }

    private fun showPopupMenu() {
        // Init Popup (style) and it's contacts
        val popUp = ListPopupWindow(
            this.context
        )
        // Rows appear in insertion order: eight country contacts, then the plain email string. The
        // list is typed Any so that the adapter can receive both kinds.
        val listItems = ArrayList<Any>()
        listItems.add(
            CountryContacts.instance.franceContact
        )
        listItems.add(
            CountryContacts.instance.usContact
        )
        listItems.add(
            CountryContacts.instance.germanyContact
        )
        listItems.add(
            CountryContacts.instance.italyContact
        )
        listItems.add(
            CountryContacts.instance.spainContact
        )
        listItems.add(
            CountryContacts.instance.ukContact
        )
        listItems.add(
            CountryContacts.instance.uaeContact
        )
        listItems.add(
            CountryContacts.instance.canadaContact
        )
        // This exact string is what the click handler compares against to recognise the email row.
        listItems.add("support@examplecorp.example")
        // Set contact adapter to rv
        val adapter =
            AccountLabelAdapter(context, listItems)


        // Begin setting up Popup's params
        popUp.setAnchorView(supportLayout)
        popUp.setAdapter(adapter)
        popUp.width = resources.getDimension(R.dimen.supportButtonPopUpWidth).toInt()
        // The popup is dismissed before the row is handled. Only RelativeLayout rows are read.
        // Their first_text_view text is compared case-insensitively, so any row that matches
        // neither the email nor a guide label only closes the popup.
        popUp.setOnItemClickListener { parent, view, position, id ->
            popUp.dismiss()
            if (view is RelativeLayout) {
                val contactNumberValueTV =
                    view.findViewById<View>(R.id.first_text_view) as TextView
                val contactType =
                    contactNumberValueTV.text.toString()

                // Prompt user to send email
                if (ViewUtils.equalsIgnoreCase(contactType, "support@examplecorp.example")) {
                    // The userName getter's value is passed as userId, so the "UserID" line shows
                    // the display name, or the fallback field.
                    sendSupportEmail(context, userName)
                } else if (ViewUtils.equalsIgnoreCase(contactType, "Guide utilisateur") ||
                    ViewUtils.equalsIgnoreCase(contactType, "User guide")
                ) { // Open userguide
                    openUserGuide(context)
                }
            }
        }
        popUp.show()
    }

    /**
     * Only the language code "fr" selects the French page; every other language gets the English
     * one. With a null context, no activity is started.
     */
    private fun openUserGuide(context: Context?) {
        val defaultGuide = "https://info.examplecorp.example/guide_exec_tab_user_en"
        val frenchGuide = "https://info.examplecorp.example/guide_exec_tab_user_fr"
        var toOpenIntent: Intent? = null

        // Send english or french version depending of app's language
        val userGuideURL = if (ViewUtils.currentLanguageCode() == "fr") {
            frenchGuide
        } else {
            defaultGuide
        }
        toOpenIntent = Intent(Intent.ACTION_VIEW, Uri.parse(userGuideURL))
        context?.startActivity(toOpenIntent)
    }

    private fun sendSupportEmail(context: Context?, userId: String?) {
        val supportInfo = buildSupportInfo(context, userId)
        // The two leading newlines put the details block below an empty space where the user can
        // write.
        val messageContent = "\n\n$supportInfo"

        val email = "support@examplecorp.example"
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, with the
        // recipient already filled in.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        intent.putExtra(Intent.EXTRA_TEXT, messageContent)
        context?.startActivity(Intent.createChooser(intent, "Send email..."))
    }

    private fun setCustomView(context: Context) {
        // Inflate the layout with this as root view
        View.inflate(this.context, R.layout.support_view_layout, this)
        // This cast throws if the application context is not an LBApplication.
        application = context.applicationContext as LBApplication
        // Looked up only after inflation, so the view exists. It is both the click target and the
        // popup's anchor.
        supportLayout = findViewById(R.id.login_button_support)
        supportLayout?.setOnClickListener(View.OnClickListener { showPopupMenu() })
    }

    /**
     * Hides the support text if it is found, and sets the support layout's background to white.
     */
    fun resetAppearance() {
        // Hide the support text and reset the layout background
        val supportText = findViewById<TextView>(ViewIds.supportText)
        if (supportText != null)
            supportText.visibility = View.GONE
        if (supportLayout != null)
            supportLayout?.setBackgroundColor(Color.WHITE)
    }
}
