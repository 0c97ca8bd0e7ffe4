/*
 * Builds a titled dialog with yes and no buttons around a LinearLayout that holds one
 * caller-supplied content view. The constructor, or initViews, inflates the layout, looks up the
 * container, title and buttons, then sizes and labels the buttons from their titles. The no button
 * always dismisses. The yes button gets no listener here until showMessage runs, so subclasses add
 * their content through addCustomView in init and wire yesButton themselves.
 */
package app.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.util.ViewUtils
import com.alsavio.BuildConfig
import com.alsavio.R

/**
 * Base Class to personally handle custom views in Dialogs
 *
 * Custom views are placed inside the LinearLayout dialog_custom_inside_view.
 */
open class CustomDialog : Dialog {

    lateinit var insideView: LinearLayout
        private set
    lateinit var noButton: TextView
        private set

    lateinit var yesButton: TextView
        private set

    private lateinit var titleView: TextView

    // FOR CUSTOM VIEWS
    constructor(context: Context, title: String, yesTitle: String, noTitle: String) : super(context) {
        // Block screenshots outside dev builds
        if (!BuildConfig.APPLICATION_ID.endsWith(".dev")) {
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this.context).inflate(R.layout.new_design_custom_dialog, null)
        setContentView(view)

        insideView = findViewById(R.id.dialog_custom_inside_view)
        titleView = view.findViewById(R.id.title_text_view)
        titleView.text = title

        noButton = view.findViewById(R.id.no_button_text)
        yesButton = view.findViewById(R.id.yes_button_text)

        // Weights are set before bindButtons hides an empty button, so the remaining button fills
        // the row.
        adjustButtonWeights(yesTitle, noTitle)
        bindButtons(yesTitle, noTitle)
    }

    /**
     * Repeats the constructor's setup without the secure flag or the title feature. Calling it
     * replaces the content and rebinds the fields to the new views, so a custom view added earlier
     * is no longer shown.
     */
    fun initViews(context: Context, title: String, yesTitle: String, noTitle: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.new_design_custom_dialog, null)
        setContentView(view)
        insideView = findViewById(R.id.dialog_custom_inside_view)
        val titleView: TextView = view.findViewById(R.id.title_text_view)
        titleView.text = title

        noButton = view.findViewById(R.id.no_button_text)
        yesButton = view.findViewById(R.id.yes_button_text)
        adjustButtonWeights(yesTitle, noTitle)
        bindButtons(yesTitle, noTitle)
    }

    private fun bindButtons(yesTitle: String, noTitle: String) {
        setButtonText(noButton, noTitle)
        setButtonText(yesButton, yesTitle)
        noButton.text = noTitle
        yesButton.text = yesTitle


        noButton.setOnClickListener { v -> handleNoClick(this, v) }
    }

    /**
     * Gives the whole row to a lone button. For example, yesTitle "OK" and noTitle "" make
     * onlyYesButton true, so yes gets weight 1 and no gets weight 0. When both titles or neither
     * title is set, the layout's weights stay as they are. Both buttons must sit in a LinearLayout
     * for the casts to hold.
     */
    private fun adjustButtonWeights(yesTitle: String, noTitle: String) {
        val yesEmpty = ViewUtils.isNullOrEmpty(yesTitle)
        val onlyYesButton = !yesEmpty && ViewUtils.isNullOrEmpty(noTitle)
        val onlyNoButton = !ViewUtils.isNullOrEmpty(noTitle) && yesEmpty
        if (onlyYesButton) {
            var lp = yesButton.layoutParams as LinearLayout.LayoutParams
            lp.weight = 1f
            yesButton.layoutParams = lp

            lp = noButton.layoutParams as LinearLayout.LayoutParams
            lp.weight = 0f
            noButton.layoutParams = lp
        } else if (onlyNoButton) {
            var lp = yesButton.layoutParams as LinearLayout.LayoutParams
            lp.weight = 0f
            yesButton.layoutParams = lp

            lp = noButton.layoutParams as LinearLayout.LayoutParams
            lp.weight = 1f
            noButton.layoutParams = lp
        }
    }

    /**
     * Shows the button only for non-empty text and sets the text only in that case, so an empty
     * title hides the button.
     */
    private fun setButtonText(view: TextView, text: String) {
        val isEmpty = ViewUtils.isNullOrEmpty(text)
        ViewUtils.setVisibleOrGone(view, !isEmpty)
        if (!isEmpty) {
            view.text = text
        }
    }

    /**
     * Any Exception from showing, such as an invalid window token, is logged instead of thrown, so
     * callers cannot tell whether the dialog appeared.
     */
    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            ViewUtils.logException(e)
        }

    }

    /**
     * Sets the window to 95% of the screen width, truncated, so 1080 px gives 1026. copyFrom keeps
     * the other attributes, and nothing changes when there is no window.
     */
    protected fun resizeWindow() {
        val window = window ?: return
        val metrics = context.resources.displayMetrics
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window.attributes)
        layoutParams.width = (metrics.widthPixels * .95f).toInt()
        window.attributes = layoutParams

    }

    fun disableYesButton() {
        yesButton.setTextColor(ViewUtils.getColorSafe(context, R.color.kBlueColorAlpha))
        yesButton.isEnabled = false
    }

    fun enableYesButton() {
        yesButton.setTextColor(ViewUtils.getColorSafe(context, R.color.lbPrimaryColor))
        yesButton.isEnabled = true
    }

    /**
     * Replaces any existing content with viewToAdd. The width comes from custom_dialog_width only
     * when the view already has LinearLayout params. A view inflated with no parent has none, so
     * it takes the container's defaults.
     */
    fun addCustomView(viewToAdd: View) {
        insideView.removeAllViews()
        if (viewToAdd.layoutParams is LinearLayout.LayoutParams) {

            val params = viewToAdd.layoutParams as LinearLayout.LayoutParams
            params.width = context.resources.getDimension(R.dimen.custom_dialog_width).toInt()
            viewToAdd.layoutParams = params
        }
        insideView.addView(viewToAdd)

    }

    /**
     * Shows plain text as the content and makes the yes button only dismiss, replacing any earlier
     * listener.
     */
    fun showMessage(contentString: String) {
        ViewUtils.setViewVisibility(insideView, View.VISIBLE)
        val contentView = LayoutInflater.from(context).inflate(R.layout.simple_alert_text_view_layout, null)
        addCustomView(contentView)
        val contentTextView = contentView.findViewById<TextView>(R.id.simple_alert_content_text_view)
        ViewUtils.setTextSafe(contentTextView, contentString)
        yesButton.setOnClickListener { view -> handleYesClick(this, view) }
    }

    companion object {

        private fun handleYesClick(dialog: CustomDialog, v: View) {
            ViewUtils.dismissDialog(dialog)
        }

        /**
         * Dismisses first, then hides the keyboard against insideView, but only when the dialog's
         * context is an Activity.
         */
        private fun handleNoClick(dialog: CustomDialog, view: View) {
            dialog.dismiss()
            val context = dialog.context
            if (context is Activity) {
                ViewUtils.hideKeyboard(context, dialog.insideView)
            }
        }
    }
}
