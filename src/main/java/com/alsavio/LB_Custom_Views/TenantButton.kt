/*
 * A tenant button that inflates its layout and keeps references to the inner button and the logo
 * image. setTenant writes the tenant name into the button's text view. It then searches the
 * application's meetings for a title equal to that name and shows the matching meeting's thumbnail
 * as the logo.
 */
package com.alsavio.LB_Custom_Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R

class TenantButton : LinearLayout {
    var button: LinearLayout? = null
    private var logoImage: ImageView? = null
    private var application: LBApplication? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setCustomView(context)
    }

    private fun setCustomView(context: Context) {
        // Inflate the layout with this as root view
        View.inflate(this.context, R.layout.tenant_button_view_layout, this)
        application = context.applicationContext as LBApplication
        button = findViewById(R.id.tenant_button)

        // Find logo view to set tenant's logo
        logoImage = findViewById(R.id.tenant_image)
    }

    /**
     * The loop does not stop at the first match, so when several meetings match and have
     * thumbnails, the last one is shown. With no match, the logo is left unchanged.
     */
    private fun setLogo(tenantName: String) {
        val application = LBApplication.getApplication(context)
        val meetings = application?.allMeetings ?: emptyList()

        // Look through all meetings to find logo with equal tenant name
        for (meeting in meetings) {
            if (meeting.title == tenantName) {
                if (meeting.thumbnail != null) {
                    if (logoImage != null) logoImage!!.setImageBitmap(meeting.thumbnail)
                }
            }
        }
    }

    fun setTenant(tenant: String) {
        // If the button or its text view is missing, the name is not shown, but the logo lookup
        // still runs.
        val text = if (button == null) null else button!!.findViewById<TextView>(R.id.tenant_button_text)
        if (text != null) {
            text.text = tenant
        }

        // Set meeting thumbnail to logo image
        setLogo(tenant)
    }
}
