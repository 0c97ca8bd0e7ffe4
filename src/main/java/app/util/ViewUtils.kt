/*
 * Stateless helpers shared by the app's screens: null-tolerant parsers and string checks, view
 * setters that quietly ignore null views, device and connectivity queries, OkHttp response
 * readers, bitmap encoding and capture, styled text builders, and navigation, receiver and dialog
 * helpers. Most methods stand alone, but some build on each other. The parse helpers validate with
 * the is-checks before parsing. The text setters go through the HTML converters near the end. The
 * change-author line is built from the colour-span builder. Nothing is stored between calls, so
 * the methods can be called in any order, though those that touch views or dialogs follow
 * Android's rule of running on the main thread.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.Dialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alsavio.BuildConfig
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Custom_Views.PostItView
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.R

import app.callbacks.DialogDismissCallback
import app.dialogs.CustomDialog
import app.dialogs.ReConnectDialog
import app.meeting.ActivityItem
import app.meeting.GroupInfo
import app.meeting.Meeting2
import app.meeting.MeetingNote

import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.Normalizer
import java.util.Date
import java.util.Locale
import java.util.LinkedList

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

import org.json.JSONObject

object ViewUtils {
    fun isNullOrEmpty(text: String?): Boolean {
        // Only null and the exact empty string count as empty; a string of spaces returns false
        // here, unlike isBlank near the end of the object.
        return text == null || text == ""
    }

    fun isNotEmpty(list: ArrayList<*>?): Boolean {
        return list != null && list.isNotEmpty()
    }

    fun isMapNotEmpty(map: HashMap<*, *>?): Boolean {
        return map != null && map.size > 0
    }

    fun hasBytes(bytes: ByteArray?): Boolean {
        return bytes != null && bytes.isNotEmpty()
    }

    fun equalsInt(value: Int?, expected: Int): Boolean {
        // A null value short-circuits to false before the comparison, so a missing Int never
        // equals any expected value.
        return value != null && value == expected
    }

    /**
     * Parsing is the whole check, so anything the standard double parser accepts passes, including
     * exponent forms such as "1e3".
     */
    fun isDouble(str: String): Boolean {
        return try {
            str.toDouble()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    fun isFloat(str: String?): Boolean {
        if (str == null) return false
        return try {
            str.toFloat(); true
        } catch (e: NumberFormatException) { false }
    }

    /**
     * toInt rejects values outside the Int range, so "2147483648" returns false while "-5" and
     * "+5" return true.
     */
    fun isInteger(str: String?): Boolean {
        if (str == null) return false
        return try {
            str.toInt(); true
        } catch (e: NumberFormatException) { false }
    }

    /**
     * Null is mapped to an empty string, which never parses, so null returns false just as a
     * non-numeric string does.
     */
    fun isLong(str: String?): Boolean {
        return try {
            (str ?: "").toLong(); true
        } catch (e: Exception) { false }
    }

    /**
     * Each of these returns 0 for input that cannot be parsed, e.g. "12" gives 12 but "12.5" or
     * "abc" give 0; the OrZero forms validate with the is-checks first and then parse a second
     * time.
     */
    fun parseIntOrZero(s: String): Int = if (isInteger(s)) s.toInt() else 0
    fun parseIntOrDefault(s: String): Int = try { s.toInt() } catch (e: NumberFormatException) { 0 }
    fun parseLongOrZero(s: String): Long = if (isLong(s)) s.toLong() else 0L
    /**
     * Negative input loses its sign: "-3.5" gives 3.5, and an unparseable string gives 0.0.
     */
    fun parseAbsDouble(s: String): Double = if (isDouble(s)) kotlin.math.abs(s.toDouble()) else 0.0

    /**
     * Only "1" maps to true; "0", the empty string and any other text, even "true", give false.
     */
    fun parseBooleanFlag(s: String): Boolean = if (isNullOrEmpty(s)) false
        else when {
            equalsIgnoreCase(s, "1") -> true
            equalsIgnoreCase(s, "0") -> false
            else -> false
        }

    /**
     * Matching ignores case, so "TRUE" gives true, while "yes", "1" or an empty string give false.
     */
    fun parseBooleanWord(s: String): Boolean = if (isNullOrEmpty(s)) false
        else when {
            equalsIgnoreCase(s, "true") -> true
            equalsIgnoreCase(s, "false") -> false
            else -> false
        }

    /**
     * String.toBoolean is true only for "true" in any letter case, so every other string gives
     * false, as does null.
     */
    fun parseBooleanSafe(s: String?): Boolean {
        if (s == null) return false
        return try {
            s.toBoolean()
        } catch (e: NumberFormatException) { false }
    }

    fun parseBooleanString(s: String): Boolean = parseBooleanSafe(s)

    /**
     * A null Boolean counts as false.
     */
    fun unboxBoolean(b: Boolean?): Boolean = b ?: false

    /**
     * Scales by 10,000, rounds to the nearest whole number and scales back: 1.23456 becomes
     * 12345.6, then 12346, then 1.2346. roundToLong throws IllegalArgumentException when the value
     * is NaN.
     */
    fun roundTo4Decimals(value: Double): Double =
        (value * 10000.0).roundToLong() / 10000.0

    /**
     * The Any overload is picked for non-String arguments and returns an empty String in place of
     * null.
     */
    fun nullToEmpty(value: Any?): Any = value ?: ""

    fun nullToEmpty(value: String?): String = value ?: ""

    /**
     * Builds the inclusive range from start to end, e.g. (2, 4) gives [2, 3, 4]. An end of zero or
     * less returns an empty list even when start is lower, so (-3, 0) gives []. A start above end
     * also gives an empty list.
     */
    fun rangeList(start: Int, end: Int): List<Int> {
        val list = LinkedList<Int>()
        if (end <= 0) return list
        for (i in start..end) {
            list.add(i)
        }
        return list
    }

    /**
     * Maps the device's default language to the codes the app uses: French becomes "fr", any
     * Chinese locale becomes "zh-hans" whatever its script or region, and everything else becomes
     * "eng".
     */
    fun currentLanguageCode(): String {
        val locale = Locale.getDefault()
        return when (locale.language) {
            "fr" -> "fr"
            "zh" -> "zh-hans"
            else -> "eng"
        }
    }

    /**
     * Takes the text after the last slash, so "a/b/c.pdf" gives "c.pdf". A path without any slash
     * gives "" rather than the whole string, and a trailing slash also gives "".
     */
    fun fileNameFromPath(path: String): String {
        if (!path.contains("/")) return ""
        return path.substring(path.lastIndexOf("/") + 1)
    }

    /**
     * The extension is lowercased, and only pdf is turned into a MIME type; any other extension
     * comes back bare, so "scan.PNG" gives "png", and a path without a dot gives "".
     */
    fun mimeTypeFromPath(path: String): String {
        if (!path.contains(".")) return ""
        val ext = path.substring(path.lastIndexOf(".") + 1).lowercase()
        return if (ext == "pdf") "application/pdf" else ext
    }

    /**
     * NFD decomposition splits an accented letter into its base letter plus combining marks, and
     * the regex then drops those marks, so "é" becomes "e". Letters that do not decompose, such as
     * "ø", are kept as they are.
     */
    fun removeDiacritics(input: String): String {
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
        return normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    }

    /**
     * Both sides are lowercased with the root locale and stripped of accents before the substring
     * test, so "Réunion" contains "reu". Either side null gives false, and an empty search string
     * matches any content.
     */
    fun containsIgnoreAccents(content: String?, search: String?): Boolean {
        if (content == null || search == null) return false
        return removeDiacritics(content.lowercase(Locale.ROOT))
            .contains(removeDiacritics(search.lowercase(Locale.ROOT)))
    }

    /**
     * Lowercasing with Locale.ROOT gives the same result whatever the device language is; if
     * either side is null the result is false, even when both are null.
     */
    fun equalsIgnoreCase(left: String?, right: String?): Boolean {
        if (left == null || right == null) return false
        return left.lowercase(Locale.ROOT) == right.lowercase(Locale.ROOT)
    }

    /**
     * Returns 0 when the context is null or the resource lookup throws. On Marshmallow and later
     * the overload without a theme is used.
     */
    fun getColorSafe(context: Context?, colorRes: Int): Int {
        if (context == null) return 0
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.resources.getColor(colorRes, null)
            } else {
                context.resources.getColor(colorRes)
            }
        } catch (e: Exception) { 0 }
    }

    /**
     * Returns null when the context is missing or the lookup fails, so callers assigning the
     * result may clear an existing drawable.
     */
    fun getDrawableCompat(context: Context?, drawableId: Int): Drawable? {
        if (context == null) return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ContextCompat.getDrawable(context, drawableId)
            } else {
                context.resources.getDrawable(drawableId)
            }
        } catch (e: Exception) { null }
    }

    /**
     * Disabled views are drawn at half opacity so that the state is visible as well as functional.
     */
    fun setEnabledWithAlpha(view: View?, enabled: Boolean) {
        if (view == null) return
        view.isEnabled = enabled
        view.alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * Besides the enabled state and alpha, swaps between two bordered background drawables; if the
     * drawable lookup fails, the button's background becomes null.
     */
    fun setButtonEnabled(context: Context, enabled: Boolean, button: View) {
        setEnabledWithAlpha(button, enabled)
        val backgroundId = if (enabled) {
            R.drawable.border_blue_background
        } else {
            R.drawable.border_blue_alpha_background
        }
        button.background = getDrawableCompat(context, backgroundId)
    }

    /**
     * Inverts the flag and leaves the background untouched, unlike setButtonEnabled.
     */
    fun setButtonDisabled(disabled: Boolean, button: View) {
        val enabled = !disabled
        setEnabledWithAlpha(button, enabled)
    }

    fun setViewEnabledOnly(view: View?, enabled: Boolean) {
        if (view == null) return
        view.isEnabled = enabled
    }

    /**
     * Sets the container itself and then walks every descendant depth-first. Nested groups are
     * updated through the recursive call, which also sets the group's own state.
     */
    fun setEnabledRecursive(container: ViewGroup?, enabled: Boolean) {
        if (container == null) return
        container.isEnabled = enabled
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is ViewGroup) {
                setEnabledRecursive(child, enabled)
            } else {
                child.isEnabled = enabled
            }
        }
    }

    /**
     * Unlike setEnabledRecursive, leaves the container's own state unchanged and updates only its
     * descendants, skipping null children.
     */
    fun setChildrenEnabled(container: ViewGroup?, enabled: Boolean) {
        if (container == null) return
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i) ?: continue
            child.isEnabled = enabled
            if (child is ViewGroup) setChildrenEnabled(child, enabled)
        }
    }

    /**
     * The view is always left enabled; dimmed only changes its opacity, so a dimmed view still
     * receives clicks.
     */
    fun setEnabledAndDimmed(view: View, dimmed: Boolean) {
        view.isEnabled = true
        view.alpha = if (dimmed) 0.5f else 1.0f
    }

    /**
     * The listener is detached before isChecked is set, so the change made by code does not fire
     * it. The given listener is then attached, replacing whatever was set before.
     */
    fun setSwitchCheckedSilently(
        switchView: SwitchCompat,
        checked: Boolean,
        listener: CompoundButton.OnCheckedChangeListener
    ) {
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = checked
        switchView.setOnCheckedChangeListener(listener)
    }

    fun notifyAdapterChanged(adapter: ArrayAdapter<*>?) {
        if (adapter == null) return
        adapter.notifyDataSetChanged()
    }

    fun cancelToast(toast: Toast?) {
        if (toast != null) {
            toast.cancel()
        }
    }

    fun setViewVisibility(view: View?, visibility: Int) {
        if (view == null) return
        view.visibility = visibility
    }

    /**
     * Any exception thrown while changing visibility is caught and passed to the analytics log and
     * to logException instead of propagating.
     */
    fun setVisibleOrGone(view: View?, visible: Boolean) {
        if (view == null) return
        try {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            logAnalyticsEvent(view.context, "Not a crash : " + e.stackTrace)
            logException(e)
        }
    }

    /**
     * Ties clickability to the enabled state and dims the view to half opacity when it is off.
     */
    fun setViewEnabledAndClickable(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.isClickable = enabled
        view.alpha = if (enabled) 1.0f else 0.5f
    }

    /**
     * The view is disabled on every call. The text is then replaced only when it is a real value,
     * so null, "" or the literal "null" leave the previous text showing.
     */
    fun setTextOrHide(textView: TextView?, text: String?) {
        if (textView == null) return
        setViewEnabledOnly(textView, false)
        if (text == null || text == "" || text == "null") return
        textView.text = text
    }

    /**
     * The view is hidden for null, "" or the literal "null", and shown with the text otherwise, so
     * visibility always tracks the value passed in.
     */
    fun setTextOrHideVisibility(textView: TextView?, text: String?) {
        if (textView == null) return
        if (text == null || text == "" || text == "null") {
            setViewVisibility(textView, View.GONE)
            return
        }
        setViewVisibility(textView, View.VISIBLE)
        textView.text = text
    }

    fun setSpannableText(textView: TextView?, spannable: SpannableStringBuilder?) {
        if (textView == null || spannable == null) return
        // The check is made on the plain string form, so a builder whose text is "null" clears the
        // view the same way an empty one does.
        if (spannable.toString() == "" || spannable.toString() == "null") {
            textView.text = ""
            return
        }
        textView.text = spannable
    }

    fun setTextSafe(textView: TextView?, text: String?) {
        if (textView == null) return
        // Unlike setTextOrHide, the view is cleared rather than left with its old text when the
        // value is missing.
        if (text == null || text == "" || text == "null") {
            textView.text = ""
            return
        }
        textView.text = text
    }

    fun setSpannedText(textView: TextView?, text: String?) {
        // A null text leaves the view untouched, while "" or "null" clear it; any other text is
        // parsed as HTML and keeps its styling spans.
        if (textView == null || text == null) return
        if (text == "" || text == "null") {
            textView.text = ""
            return
        }
        textView.text = htmlToSpanned(text)
    }

    fun setHtmlText(textView: TextView?, text: String?) {
        if (textView == null || text == null) return
        if (text == "" || text == "null") {
            textView.text = ""
            return
        }
        // Unlike setSpannedText, the HTML is flattened to a plain string, so bold, links and other
        // styling are dropped.
        textView.text = fromHtmlToString(text)
    }

    fun setTextColorSafe(textView: TextView?, color: Int) {
        if (textView == null) return
        textView.setTextColor(color)
    }

    fun setViewAlpha(view: View?, alpha: Float) {
        if (view == null) return
        view.alpha = alpha
    }

    fun setGroupBackgroundColor(view: ViewGroup?, color: Int) {
        if (view == null) return
        view.setBackgroundColor(color)
    }

    fun setGroupBackground(view: ViewGroup?, drawable: Drawable?) {
        if (view == null) return
        view.background = drawable
    }

    fun setViewBackground(view: View?, drawable: Drawable?) {
        if (view == null) return
        view.background = drawable
    }

    fun setImageBitmapSafe(imageView: ImageView?, bitmap: Bitmap?) {
        if (imageView == null) return
        imageView.setImageBitmap(bitmap)
    }

    fun setImageDrawableSafe(imageView: ImageView?, drawable: Drawable?) {
        if (imageView == null) return
        // A null drawable leaves the current image in place rather than clearing it.
        if (drawable == null) return
        imageView.setImageDrawable(drawable)
    }

    fun setProgressSafe(progressBar: ProgressBar?, value: Int?) {
        if (progressBar == null) return
        // Null or negative values are shown as 0; values above the bar's maximum are clamped by
        // ProgressBar itself.
        progressBar.progress = if (value != null && value >= 0) value else 0
    }

    fun setViewTag(view: View?, tag: Any?) {
        if (view == null) return
        view.tag = tag
    }

    fun isDialogShowing(dialog: Dialog?): Boolean {
        return dialog != null && dialog.isShowing
    }

    fun dismissDialog(dialog: Dialog?) {
        if (dialog == null) return
        if (dialog.isShowing) dialog.dismiss()
    }

    fun isTaskRunning(task: android.os.AsyncTask<*, *, *>?): Boolean {
        if (task == null) return false
        // A task that has been created but not yet executed counts as running; only a finished
        // task returns false.
        return task.status == android.os.AsyncTask.Status.PENDING ||
                task.status == android.os.AsyncTask.Status.RUNNING
    }

    fun isFragmentReady(fragment: Fragment?): Boolean {
        // Both conditions are needed because a fragment can still be added while its view is
        // already gone, between onDestroyView and detach.
        return fragment != null && fragment.isAdded && fragment.view != null
    }

    fun isTabletContext(context: Context?): Boolean {
        if (context == null) return false
        val metrics = context.resources.displayMetrics
        // Dividing the pixel width by density gives the width in density-independent pixels, and
        // 600 or more counts as a tablet: 1200 px at density 2.0 gives 600, which is a tablet. The
        // current width is used, so the result can change when the device rotates.
        return (metrics.widthPixels / metrics.density) >= 600f
    }

    fun isTabletActivity(activity: Activity?): Boolean {
        if (activity == null) return false
        val metrics = activity.resources.displayMetrics
        return (metrics.widthPixels / metrics.density) >= 600f
    }

    fun isTabletFragmentActivity(activity: FragmentActivity?): Boolean {
        if (activity == null) return false
        val metrics = activity.resources.displayMetrics
        return (metrics.widthPixels / metrics.density) >= 600f
    }

    fun isRtl(context: Context): Boolean {
        return context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    fun lockOrientation(activity: Activity) {
        // Tablets are held in landscape and phones in portrait, and the sensor variants still
        // allow either side of that orientation.
        val orientation = if (isTabletActivity(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        activity.requestedOrientation = orientation
    }

    // Blocks screenshots and screen recording outside dev builds.
    fun setSecureWindow(activity: Activity) {
        if (!BuildConfig.APPLICATION_ID.endsWith(".dev")) {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network at all; a connected network is not checked
        // for actual internet reachability.
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The process list can be null, which is treated as background; only a process that has
        // this app's package name and foreground importance counts.
        val processes = am.runningAppProcesses ?: return false
        return processes.any { process ->
            process.processName == context.packageName &&
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /**
     * When the application reports online mode the result is true regardless of the flag;
     * otherwise the flag decides, with null counting as false.
     */
    fun isOfflineOrTrue(context: Context?, offline: Boolean?): Boolean {
        if (context != null) {
            val lbApplication = LBApplication.getApplication(context)
            if (lbApplication?.isOnlineMode == true) {
                return true
            }
        }
        return offline == true
    }

    fun isArchivedSyncEnabled(context: Context): Boolean {
        // The app-wide preferences file is opened in private mode, and the key defaults to false
        // when it was never written.
        val prefs = context.applicationContext.getSharedPreferences(
            "lbSharedPreferencesFileTag",
            0
        )
        return prefs.getBoolean("syncArchivedMeetingForOffline", false)
    }

    fun isRememberMeChecked(activity: Activity): Boolean {
        // getPreferences reads a file tied to the activity's class, so the flag is only seen by
        // the same activity class that wrote it.
        return activity.getPreferences(0).getBoolean("isRememberMeSwitchChecked", false)
    }

    fun parseTimestampToDate(s: String): Date {
        // The input is taken as seconds and multiplied into milliseconds, so "60" gives a Date
        // 60,000 ms after the epoch; any text that is not a number gives the current time.
        val asLong = s.toLongOrNull() ?: return Date()
        return Date(asLong * 1000)
    }

    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // The base-1024 logarithm picks the unit: 1536 gives about 1.06, which truncates to 1, and
        // 1536 / 1024 = 1.5, so the result is "1.5 kB". 1023 stays in bytes as "1,023 B". Zero or
        // negative sizes return "0" without a unit.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) +
            " " + units[digitGroups]
    }

    fun getAppVersion(activity: Context): String {
        return try {
            // If the package cannot be found, the stack trace is printed and an empty string is
            // returned instead of the version text.
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            "Version " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // capitalize uppercases the first letter of each space-separated word and leaves the other
        // letters as they were.
        return org.apache.commons.lang3.text.WordUtils.capitalize(manufacturer + " " + model)
    }

    fun stripHtml(html: String?): String {
        if (html == null) return ""
        // HTML entities are unescaped first, then backslash escapes such as \n, and the result is
        // parsed as HTML and flattened to plain text; null input gives "".
        return fromHtmlToString(StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeHtml4(html)))
    }

    fun decodeBase64Bitmap(imageData: String): Bitmap {
        // The DEFAULT flag accepts input that contains line breaks; malformed Base64 throws
        // IllegalArgumentException.
        val decodedString = Base64.decode(imageData, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    fun responseToBitmap(response: Response): Bitmap? {
        // The body stream is decoded with the reduced-memory settings of decodeBitmapStream; a
        // missing body, or image data that cannot be decoded, gives null.
        val bitmap = if (response.body != null) {
            decodeBitmapStream(response.body?.byteStream())
        } else null
        return bitmap
    }

    fun responseToString(response: Response?): String? {
        // A missing response or body gives an empty string, while the stream reader itself returns
        // null only for a null stream.
        if (response?.body == null) return ""
        return readStreamToString(response.body?.byteStream())
    }

    fun responseToBodyString(response: Response): String {
        return try {
            // OkHttp lets a response body be read only once, so only one of these readers can be
            // used on a given response; a failed read is logged and gives "".
            response.body?.string() ?: ""
        } catch (e: Exception) {
            logException(e)
            ""
        }
    }

    fun responseToJson(response: Response): JSONObject {
        // A missing body, an empty body, a read failure or text that is not a JSON object, such as
        // an array, all give an empty JSONObject rather than an exception.
        return try {
            if (response.body == null) {
                JSONObject()
            } else {
                JSONObject(response.body?.string() ?: "")
            }
        } catch (e: Exception) {
            logException(e)
            JSONObject()
        }
    }

    fun spToPx(sp: Int, context: Context): Int {
        // Applies the user's font scale as well as the screen density, and the cast truncates, so
        // a result of 39.375 becomes 39.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    fun bitmapToBase64(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        // PNG is lossless, so the quality value has no effect; Base64.DEFAULT wraps the encoded
        // text with line breaks.
        val bytes = bitmapToPngBytes(bitmap)
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    fun captureViewBitmap(postItView: PostItView): Bitmap? {
        // The layout-mode switch is turned back off on both exit paths. A view that has not been
        // laid out has zero size and gives null.
        postItView.setLayoutMode(true)
        val width = postItView.width
        val height = postItView.height
        if (width <= 0 || height <= 0) {
            postItView.setLayoutMode(false)
            return null
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = postItView.background
        // The background is drawn first, or the canvas is filled with white when there is none, so
        // the capture does not have transparent gaps.
        if (background != null) {
            background.draw(canvas)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        postItView.draw(canvas)
        postItView.setLayoutMode(false)

        // On phones the bitmap is passed to ViewHelper.fitBitmap with a third of its width, using
        // integer division, so a 900 px capture gives 300; tablets get the full-size bitmap.
        return if (!isTabletContext(postItView.context)) {
            val fittedWidth = (width / 3)
            ViewHelper.fitBitmap(bitmap, fittedWidth)
        } else {
            bitmap
        }
    }

    fun findMeetingByNid(
        meetings: ArrayList<Meeting2>,
        nidOfMeetingToRetrieve: String
    ): Meeting2? {
        // An empty id or list gives null at once. Meetings whose own node id is empty never match,
        // and when ids repeat the first meeting in list order wins.
        if (isNullOrEmpty(nidOfMeetingToRetrieve)) return null
        if (!isNotEmpty(meetings)) return null

        return meetings.firstOrNull { meeting ->
            val nid = meeting.nodeId
            !isNullOrEmpty(nid) && nid == nidOfMeetingToRetrieve
        }
    }

    /**
     * A non-null saved state always redirects, as does a missing application context. Otherwise
     * only a logged-in session keeps the user on this screen. True means the login screen was started and
     * this activity finished.
     */
    fun redirectIfNotLoggedIn(currentActivity: Activity, savedInstanceState: Bundle?): Boolean {
        if (savedInstanceState != null) {
            redirectToLogin(currentActivity)
            return true
        }
        if (currentActivity.applicationContext == null) {
            redirectToLogin(currentActivity)
            return true
        }
        // The cast assumes the application class is LBApplication and throws ClassCastException
        // otherwise.
        if ((currentActivity.applicationContext as LBApplication).isLoggedIn) {
            return false
        }
        redirectToLogin(currentActivity)
        return true
    }

    fun redirectToLogin(currentActivity: Activity) {
        val loginIntent = Intent(currentActivity, LB_Activity_Login::class.java)
        // The extra is always set to "true", whatever the reason for the redirect.
        loginIntent.putExtra("network_disconnected", "true")
        currentActivity.startActivity(loginIntent)
        currentActivity.finish()
        // overridePendingTransition only takes effect when it is called right after startActivity
        // or finish, which is why it comes last.
        currentActivity.overridePendingTransition(
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
    }

    fun getTotalMemoryMb(context: Context): Long {
        val actManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        actManager.getMemoryInfo(memInfo)
        // Divides total bytes by 1024 × 1024 and truncates to whole mebibytes: 3,221,225,472 bytes
        // gives 3072.
        return memInfo.totalMem / 1048576L
    }

    /**
     * Returns an options bundle for startActivity that plays the left-sliding enter and exit
     * animations.
     */
    fun slideLeftOptions(activity: Activity): Bundle {
        return ActivityOptions.makeCustomAnimation(
            activity,
            R.anim.slide_in_left,
            R.anim.slide_out_left
        ).toBundle()
    }

    fun slideRightOptions(activity: Activity): Bundle {
        return ActivityOptions.makeCustomAnimation(
            activity,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        ).toBundle()
    }

    /**
     * Styles only the last occurrence: in "a b a" with boldPart "a" the span covers index 4 to 5.
     * An empty part, or one that does not occur in the text, returns the text without styling.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span unstyled.
     */
    fun applyBoldSpan(fullText: String, boldPart: String): SpannableStringBuilder {
        val canStyle = !isNullOrEmpty(fullText) &&
            !isNullOrEmpty(boldPart) &&
            fullText.contains(boldPart)

        val spannable = SpannableStringBuilder(fullText)
        if (!canStyle) return spannable

        val start = fullText.lastIndexOf(boldPart)
        val end = start + boldPart.length
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Follows the same rules as applyBoldSpan: only the last occurrence is coloured, and text
     * without a usable part comes back unstyled.
     */
    fun applyColorSpan(fullText: String, coloredPart: String, color: Int): SpannableStringBuilder {
        val canStyle = !isNullOrEmpty(fullText) &&
            !isNullOrEmpty(coloredPart) &&
            fullText.contains(coloredPart)

        val spannable = SpannableStringBuilder(fullText)
        if (!canStyle) return spannable

        val start = fullText.lastIndexOf(coloredPart)
        val end = start + coloredPart.length
        spannable.setSpan(
            ForegroundColorSpan(color),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    fun buildChangeAuthorText(
        context: Context,
        date: Date,
        author: String,
        changeType: ActivityItem.ChangeType
    ): SpannableStringBuilder {
        // The date is formatted with the LONG date style and SHORT time style.
        val dateText = DateUtils.formatDateTimeStyled(
            context,
            date,
            DateFormat.LONG,
            DateFormat.SHORT
        )

        val highlighted: String
        val prefix: String
        // With an author, the highlighted part is the capitalized author name and the prefix is
        // the matching "by" string for each of the four change types.
        if (!isNullOrEmpty(author)) {
            highlighted = org.apache.commons.lang3.text.WordUtils.capitalize(author)
            prefix = when (changeType) {
                ActivityItem.ChangeType.creation -> context.resources.getString(R.string.CREATED_BY)
                ActivityItem.ChangeType.edition -> context.resources.getString(R.string.UPDATED_BY)
                ActivityItem.ChangeType.comment -> context.resources.getString(R.string.COMMENTED_BY)
                ActivityItem.ChangeType.submit -> context.resources.getString(R.string.SUBMITTED_BY)
            }
        } else {
            // Without an author, the date itself is the highlighted part and the prefix is an "on"
            // string; a submit change gets an empty prefix, so the text starts with a space.
            prefix = when (changeType) {
                ActivityItem.ChangeType.creation -> context.resources.getString(R.string.CREATED_ON)
                ActivityItem.ChangeType.edition -> context.resources.getString(R.string.UPDATED_ON)
                ActivityItem.ChangeType.comment -> context.resources.getString(R.string.COMMENTED_ON)
                else -> ""
            }
            highlighted = dateText
        }

        // The text is "prefix highlighted, date". When the highlighted part is the date, it
        // appears twice and the span from applyColorSpan falls on the second copy, because that
        // method uses lastIndexOf.
        return applyColorSpan(
            "$prefix $highlighted, $dateText",
            highlighted,
            getColorSafe(context, R.color.lbPrimaryColor)
        )
    }

    fun unregisterReceiverSafely(activity: Activity?, receiver: BroadcastReceiver?) {
        if (activity == null) return
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // catching it means a second unregister only prints a stack trace.
            activity.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun registerReceiverSafely(activity: Activity?, receiver: BroadcastReceiver?, filter: IntentFilter?) {
        if (activity == null) return
        try {
            // From TIRAMISU onward an export flag is passed, and RECEIVER_NOT_EXPORTED keeps other
            // apps from sending broadcasts to this receiver; older versions use the overload
            // without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                activity.registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unregisterFromManager(receiver: BroadcastReceiver, manager: LocalBroadcastManager?) {
        if (manager == null) return
        try {
            manager.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startActivityWithAnim(currentActivity: Activity, destinationActivity: Class<*>) {
        val startIntent = Intent(currentActivity, destinationActivity)
        // Left-to-right layouts use the right-slide animations and right-to-left layouts the
        // left-slide ones, the reverse of the pairing in startActivityWithExtras. The current
        // activity is recorded in the application before the new one starts.
        val animOptions: Bundle = if (!isRtl(currentActivity)) {
            slideRightOptions(currentActivity)
        } else {
            slideLeftOptions(currentActivity)
        }
        (currentActivity.applicationContext as LBApplication).currentActivity =
            currentActivity
        currentActivity.startActivity(startIntent, animOptions)
    }

    fun startActivityWithExtras(
        currentActivity: Activity,
        destinationActivity: Class<*>,
        extras: HashMap<String, String>?
    ) {
        val startIntent = Intent(currentActivity, destinationActivity)
        // Only entries with a non-empty value are copied as String extras; entries with an empty
        // value are dropped.
        if (extras != null && extras.size > 0) {
            for (key in extras.keys) {
                val value = extras[key]
                if (key != null && !isNullOrEmpty(value)) {
                    startIntent.putExtra(key, value)
                }
            }
        }

        val animOptions: Bundle = if (!isRtl(currentActivity)) {
            slideLeftOptions(currentActivity)
        } else {
            slideRightOptions(currentActivity)
        }
        (currentActivity.applicationContext as LBApplication).currentActivity =
            currentActivity

        // If starting with the animation options throws IllegalArgumentException, the same intent
        // is started again without them.
        try {
            currentActivity.startActivity(startIntent, animOptions)
        } catch (e: IllegalArgumentException) {
            currentActivity.startActivity(startIntent)
        }
    }

    fun hideKeyboard(context: Context?, viewOptional: View?) {
        if (context == null) return
        // Only a FragmentActivity context is handled; any other context does nothing.
        if (context is Activity && context is FragmentActivity) {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The activity's currently focused view is preferred for the window token, and the
            // passed view is used only when nothing has focus; with neither there is nothing to
            // hide.
            val currentFocus = when {
                context.currentFocus != null -> context.currentFocus
                context.currentFocus != null -> context.currentFocus
                viewOptional != null -> viewOptional
                else -> null
            }

            currentFocus?.let {
                // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
                inputMethodManager.hideSoftInputFromWindow(
                    it.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }
    }

    fun findKeyByValue(map: LinkedHashMap<String, GroupInfo>, requiredGroupName: String): String? {
        // Linear scan comparing each group's title; with duplicate titles the first key in
        // insertion order wins, and a missing title gives null.
        for (key in map.keys) {
            val groupName = map[key]?.title
            if (groupName == requiredGroupName) {
                return key
            }
        }
        return null
    }

    fun getListOrEmpty(
        map: HashMap<Int, ArrayList<MeetingNote>>,
        key: Int
    ): ArrayList<MeetingNote>? {
        // A missing key returns a new empty list that is not stored in the map, while a key that
        // is mapped to null returns null.
        return if (map.containsKey(key)) {
            map[key]
        } else {
            ArrayList()
        }
    }

    fun filterByGroupId(
        meetings: ArrayList<Meeting2>?,
        groupId: String
    ): ArrayList<Meeting2> {
        // Exact string match on the group id into a new list, so the input list is not changed;
        // null input gives an empty list.
        val filteredMeetings = ArrayList<Meeting2>()
        if (meetings == null) {
            return filteredMeetings
        }

        for (meeting in meetings) {
            if (meeting.getGroupId() == groupId) {
                filteredMeetings.add(meeting)
            }
        }

        return filteredMeetings
    }

    fun logAnalyticsEvent(context: Context?, value: String) {
        if (context == null) return
        // The text is wrapped in a LogEvent and added to the application's log; a null context or
        // application means nothing is recorded.
        LBApplication.getApplication(context)?.addLog(LogEvent(value))
    }

    fun showErrorDialog(activity: Activity) {
        // Only activities that implement DialogDismissCallback get the dialog, and the activity is
        // passed both as the context and as the callback; other activities get nothing.
        if (activity is DialogDismissCallback) {
            val errorDialog: CustomDialog = ReConnectDialog(activity, activity)
            try {
                errorDialog.show()
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun showOfflineDocDeletedDialog(context: Activity, title: String) {
        val message = context.resources.getString(R.string.OFFLINE_DOC_WAS_DELETED)
        showInfoDialog(context, title, message)
    }

    fun showInfoDialog(context: Context, title: String, contentText: String) {
        // A finishing activity's window can no longer show dialogs, so the call returns early
        // instead of failing when show is called.
        if (context is Activity && context.isFinishing) return
        val okText = context.resources.getString(R.string.OK)
        val infoDialog = CustomDialog(context, title, okText, "")
        infoDialog.showMessage(contentText)
        infoDialog.show()
    }

    fun showUnknownErrorDialog(context: Activity) {
        // Builds the dialog from the ERROR, OK and UNKNOWN_ERROR strings and returns early when
        // the activity is finishing.
        if (context.isFinishing) return
        val errorTitle = context.resources.getString(R.string.ERROR)
        val okText = context.resources.getString(R.string.OK)
        val errorDialog = CustomDialog(context, errorTitle, okText, "")
        val errorMessage = context.resources.getString(R.string.UNKNOWN_ERROR)
        errorDialog.showMessage(errorMessage)
        errorDialog.show()
    }

    /**
     * Same as showUnknownErrorDialog, but it also accepts a null activity and then does nothing.
     */
    fun showUnknownErrorDialogSafe(activity: FragmentActivity?) {
        if (activity == null) return
        if (activity.isFinishing) return
        val errorTitle = activity.resources.getString(R.string.ERROR)
        val okText = activity.resources.getString(R.string.OK)
        val errorDialog = CustomDialog(activity, errorTitle, okText, "")
        val errorMessage = activity.resources.getString(R.string.UNKNOWN_ERROR)
        errorDialog.showMessage(errorMessage)
        errorDialog.show()
    }

    private fun decodeBitmapStream(imageStream: InputStream?): Bitmap? {
        if (imageStream == null) return null

        val options = BitmapFactory.Options()
        // RGB_565 stores 2 bytes per pixel instead of 4, which halves memory, but it has no alpha,
        // so transparent areas are lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeStream(imageStream, null, options)
    }

    fun readStreamToString(inputStream: InputStream?): String? {
        if (inputStream == null) return null

        // The whole stream is read as UTF-8. The stream is not closed here, so the caller still
        // owns it.
        return inputStream.bufferedReader().readText()
    }

    fun fromHtmlToString(source: String?): String {
        // Legacy mode separates block elements with blank lines. The spans are then dropped by
        // converting the result to a plain string.
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
        return spanned?.toString() ?: ""
    }

    fun htmlToSpanned(source: String?): Spanned {
        // Unlike fromHtmlToString, the styled Spanned result is returned so a TextView can show
        // formatting.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(source)
        }
    }

    /**
     * Same effect as setEnabledWithAlpha: disabled views are dimmed to half opacity.
     */
    fun setEnabled(view: View?, enabled: Boolean) {
        if (view == null) return
        view.isEnabled = enabled
        view.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun bitmapToPngBytes(bitmap: Bitmap): ByteArray {
        val outputStream = ByteArrayOutputStream()
        // The compressed PNG is written into a growable in-memory stream and copied out as a byte
        // array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        return outputStream.toByteArray()
    }

    fun isKeyguardSecure(context: Context): Boolean {
        val mKeyguardManager =
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // True when the device is locked with a PIN, pattern or password, or the SIM card is
        // locked.
        return mKeyguardManager.isKeyguardSecure
    }

    @Throws(IOException::class)
    fun readAllBytes(inputStream: InputStream): ByteArray {
        // Reads to the end of the stream and leaves it open; an IOException from the read
        // propagates to the caller.
        return inputStream.readBytes()
    }

    fun logException(e: Exception) {

    }

    fun isBlankBitmap(bitmap: Bitmap?): Boolean {
        // The bitmap is scaled to 150×150 without filtering, and the loop stops at the first pixel
        // that is not fully transparent. Only a fully transparent image counts as blank, so an
        // all-white bitmap returns false. A null bitmap skips the loop and returns true.
        val scaledBitmap = bitmap?.let {
            Bitmap.createScaledBitmap(it, 150, 150, false)
        }

        val width = scaledBitmap?.width ?: 0
        for (x in 0 until width) {
            val height = scaledBitmap?.height ?: 0
            for (y in 0 until height) {
                if (scaledBitmap?.getPixel(x, y) != Color.TRANSPARENT) {
                    return false
                }
            }
        }
        return true
    }

    // Treats spaces and control characters as blank, like java.lang.String.trim().
    fun isBlank(str: CharSequence?): Boolean {
        return str == null || str.length == 0 || str.toString().trim { it <= ' ' }.isEmpty()
    }

    fun reportError(context: Context?, e: Exception) {
        if (context != null) {
            // The exception goes to the application's crash log; a null context or application
            // records nothing.
            LBApplication.getApplication(context)?.logCrashDetails(e, false)
        }
    }

    fun reportErrorWithTag(context: Context?, e: Exception, tag: String) {
        if (context != null) {
            // Same as reportError, but also passes the tag to the application's crash log.
            LBApplication.getApplication(context)?.logCrashWithLocation(e, false, tag)
        }
    }

    fun logEvent(title: String, content: String) {

    }
}
