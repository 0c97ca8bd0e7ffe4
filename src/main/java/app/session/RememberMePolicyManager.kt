/*
 * Reads the remember-me policy that the server sends at login and saves its raw value in a shared
 * preferences file. It then compares that value with the one stored before the login to name the
 * change. A caller gets the singleton, calls storePolicy with the login response, then reads
 * policyTransition. Until storePolicy runs, the current policy is null and the transition is
 * nothing. The notice helper clears the switch flag through setSwitchChecked, which on unchecking
 * also removes two locally stored files.
 */
package app.session

import android.app.Activity
import android.content.Context
import app.dialogs.RememberMeDialog
import app.util.MeetingJsonParser
import app.util.ViewUtils
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.R
import org.json.JSONObject

class RememberMePolicyManager private constructor(context: Context) {
    enum class RememberMePolicy {
        no_policy,
        disabled,
        biometric
    }

    /**
     * Each value other than nothing names a pair of different policies; nothing covers equal pairs
     * and a current policy that is still null.
     */
    enum class PolicyTransition {
        noPolicyToDisabled,
        noPolicyToBiometric,
        biometricToDisabled,
        biometricToNoPolicy,
        disabledToBiometric,
        disabledToNoPolicy,
        nothing
    }

    private val context: Context
    /**
     * Holds the stored policy as it was before the latest storePolicy call; it is set at
     * construction and again at the start of each storePolicy.
     */
    private var previousPolicy: RememberMePolicy?
    private var currentPolicy: RememberMePolicy? = null

    init {
        this.context = context
        previousPolicy = loadStoredPolicy()
    }

    private fun readRememberMePolicy(response: JSONObject): String {
        return MeetingJsonParser.getString2(
            MeetingJsonParser.getJsonObject(
                response,
                "user"
            ), "remember_me_policy", true
        )
    }

    /**
     * Empty, absent or unrecognized stored strings all map to no_policy, so a stored value such as
     * 'foo' reads back as no_policy.
     */
    fun loadStoredPolicy(): RememberMePolicy {
        val policy = context.getSharedPreferences(
            "lbSharedPreferencesFileTag",
            Context.MODE_PRIVATE
        ).getString("rememberMePolicySharedPreference", "")

        if (ViewUtils.equalsIgnoreCase(policy, "")) return RememberMePolicy.no_policy
        when (policy) {
            "disabled" -> return RememberMePolicy.disabled
            "biometric" -> return RememberMePolicy.biometric
            "no_policy" -> return RememberMePolicy.no_policy
            else -> return RememberMePolicy.no_policy
        }
    }

    fun storePolicy(loginResponse: JSONObject) {
        // The old value must be read before the new one is written; otherwise previousPolicy would
        // equal the new policy and every transition would be nothing.
        previousPolicy = loadStoredPolicy()
        val policyValue = this.readRememberMePolicy(loginResponse)
        val policy: RememberMePolicy
        when (policyValue) {
            "biometric" -> policy = RememberMePolicy.biometric
            "disabled" -> policy = RememberMePolicy.disabled
            "no_policy" -> policy = RememberMePolicy.no_policy
            else -> policy = RememberMePolicy.no_policy
        }
        currentPolicy = policy
        val preferences = context.getSharedPreferences(
            "lbSharedPreferencesFileTag",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        // The raw server string is stored, not the mapped enum name, so loadStoredPolicy maps it
        // again on the next read.
        editor.putString("rememberMePolicySharedPreference", policyValue)
        editor.apply()
    }

    val policyTransition: PolicyTransition
        get() {
            // Example: a stored 'biometric' and a response with 'disabled' give
            // biometricToDisabled, while 'disabled' on both sides matches no branch and gives
            // nothing.
            if (previousPolicy == RememberMePolicy.no_policy && currentPolicy == RememberMePolicy.disabled) {
                return PolicyTransition.noPolicyToDisabled
            } else if (previousPolicy == RememberMePolicy.no_policy && currentPolicy == RememberMePolicy.biometric) {
                return PolicyTransition.noPolicyToBiometric
            } else if (previousPolicy == RememberMePolicy.biometric && currentPolicy == RememberMePolicy.disabled) {
                return PolicyTransition.biometricToDisabled
            } else if (previousPolicy == RememberMePolicy.biometric && currentPolicy == RememberMePolicy.no_policy) {
                return PolicyTransition.biometricToNoPolicy
            } else if (previousPolicy == RememberMePolicy.disabled && currentPolicy == RememberMePolicy.biometric) {
                return PolicyTransition.disabledToBiometric
            } else if (previousPolicy == RememberMePolicy.disabled && currentPolicy == RememberMePolicy.no_policy) {
                return PolicyTransition.disabledToNoPolicy
            } else {
                return PolicyTransition.nothing
            }
        }

    /**
     * The Activity parameter shadows the stored context, so the strings and the dialog come from
     * the caller's activity.
     */
    fun showDisabledNotice(context: Activity, wasBiometricDisabled: Boolean) {
        val title = context.resources.getString(R.string.SECURITY_NOTICE)
        val message: String = if (wasBiometricDisabled) {
            context.resources.getString(R.string.REMEMBER_ME_TOUCH_ID_DISABLED)
        } else {
            context.resources.getString(R.string.REMEMBER_ME_DISABLED)
        }
        ViewUtils.showInfoDialog(context, title, message)
        // Showing the notice also unchecks the switch, which resets fingerprint state and deletes
        // the stored files.
        setSwitchChecked(context, false)
    }

    fun showRememberMeDialog(activityTabs: LB_Activity_Tabs) {
        if (!activityTabs.isFinishing) {
            val dialog = RememberMeDialog(activityTabs, activityTabs)
            dialog.show()
        }
    }

    companion object {
        private var instance: RememberMePolicyManager? = null

        /**
         * The context passed on the first call is kept for the life of the process, and later
         * contexts are ignored.
         */
        fun getInstance(context: Context): RememberMePolicyManager {
            if (instance == null) {
                instance = RememberMePolicyManager(context)
            }
            return instance!!
        }

        fun setSwitchChecked(context: Activity, isChecked: Boolean) {
            // Activity.getPreferences uses a file private to that activity class, not the shared
            // file used for the policy, so the flag is only seen through the same activity class.
            val preferences = context.getPreferences(Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putBoolean("isRememberMeSwitchChecked", isChecked)
            editor.apply()

            // Unchecking resets the fingerprint request state and deletes both files, while
            // checking writes only the flag.
            if (!isChecked) {
                FingerprintAuthenticator.getInstance(context).markNotRequested()
                LocalStorageManager.deleteFileIfExists(
                    context,
                    "lb_u_u"
                )
                LocalStorageManager.deleteFileIfExists(
                    context,
                    "lb_u_p"
                )
            }
        }
    }
}
