/*
 * Wraps the platform FingerprintManager (API 23 and up) to decide whether fingerprint login can be
 * offered and to run it, and keeps an encrypted activation state in shared preferences.
 * startAuthentication first creates an AES/CBC/PKCS7 key in AndroidKeyStore that requires user
 * authentication, then initialises a Cipher with it, wraps the cipher in a CryptoObject and hands
 * that to an AuthListener, which calls FingerprintManager.authenticate. The listener forwards
 * every sensor event to the TextCallback held in sensorCallback, and cancelAuthentication cancels
 * through the listener's CancellationSignal. The readiness check combines OS level, a secure
 * keyguard, the permission, enrolled fingerprints, detected hardware and stored credentials, and
 * shouldRequest, isActivated and isRequested combine such checks with the persisted AuthState.
 */
package app.session

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.core.content.ContextCompat
import app.callbacks.DialogActions
import app.callbacks.TextCallback
import app.dialogs.FingerprintActivationDialog
import app.util.ViewUtils
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

/**
 * help to authenticate via user fingerprint
 */
class FingerprintAuthenticator private constructor(private val context: Context){
    /**
     * Set only by createKey, so initCipher works only after createKey has run; startAuthentication
     * keeps that order.
     */
    private var keyStore: KeyStore? = null
    /**
     * Initialised for encryption in initCipher and then wrapped in the CryptoObject passed to the
     * sensor.
     */
    private var cipher: Cipher? = null
    /**
     * Target of every AuthListener callback; each startAuthentication call replaces it.
     */
    private var sensorCallback:TextCallback? = null
    /**
     * Holds only the most recent listener, so cancelAuthentication stops only the latest
     * authentication.
     */
    private var authListener:AuthListener? = null
    private var fingerprintManager: FingerprintManager? = null
    /**
     * Becomes true only once the system service was obtained and cast on API 23 and up;
     * isHardwareDetected checks it before using the manager.
     */
    private var fingerprintServiceAvailable = false

    /**
     * Persisted as the enum name, encrypted, under the "FingerprintAuthenticationState"
     * preference.
     */
    enum class AuthState {
        NotRequested, Requested, Activated
    }
    /**
     * Any exception from the lookup or the cast is swallowed, leaving the manager null and the
     * flag false.
     */
    init {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                fingerprintServiceAvailable = true
            } catch (ex: Exception) { }
        }
    }

    companion object {
        private var instance: FingerprintAuthenticator? = null

        /**
         * The context from the first call is kept for the life of the instance; contexts passed to
         * later calls are ignored.
         */
        fun getInstance(context:Context): FingerprintAuthenticator {
            if(instance == null)
            {
                instance = FingerprintAuthenticator(context)
            }
            return instance as FingerprintAuthenticator
        }
    }


    /**
     * Returns true only when the cipher was initialised for encryption with the stored key. A
     * KeyPermanentlyInvalidatedException gives false, so startAuthentication skips listening.
     * Other keystore failures become RuntimeException, and below API 23 the result is false.
     */
    private fun initCipher(): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to get Cipher", e)
            } catch (e: NoSuchPaddingException) {
                throw RuntimeException("Failed to get Cipher", e)
            }

            try {
                // The AndroidKeyStore must be loaded, with no input stream, before entries can be
                // read.
                keyStore?.load(null)
                // The alias must match the one used in createKey.
                val key = keyStore?.getKey("fingerPrintAuthenticationKey", null) as SecretKey
                cipher?.init(Cipher.ENCRYPT_MODE, key)
                return true
            } catch (e: KeyPermanentlyInvalidatedException) {
                return false
            } catch (e: KeyStoreException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: CertificateException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: UnrecoverableKeyException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: IOException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("Failed to init Cipher", e)
            } catch (e: InvalidKeyException) {
                throw RuntimeException("Failed to init Cipher", e)
            }
        }
        return false
    }

    /**
     * checks the fingerprint use permission headers if the os >= M
     * @return [Boolean] the permission status
     */
    private fun canUseFingerprint(): Boolean {
        // All four conditions must hold: API 23 or later, a secure keyguard, the USE_FINGERPRINT
        // permission and at least one enrolled fingerprint.
        val osVersionInt = android.os.Build.VERSION.SDK_INT
        val keyguardManager = context
            .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val locked_security = keyguardManager.isKeyguardSecure
        val fingerPrint_user_permission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
        var fingerPrint_device_active = false
        try {
            if (osVersionInt >= android.os.Build.VERSION_CODES.M) {
                fingerPrint_device_active = fingerprintManager?.hasEnrolledFingerprints() ?: false
            }
        } catch (ex: Exception) {
            ViewUtils.reportErrorWithTag(context, ex, "FingerPrintManager Func = deviceHasFingerprintAuthenticationEnabled")
        }
        return (osVersionInt >= android.os.Build.VERSION_CODES.M &&
                locked_security && fingerPrint_user_permission && fingerPrint_device_active)
    }

    /**
     * Generates a new key under the fingerprint alias on every call, so each authentication works
     * with a freshly generated key.
     */
    private fun createKey() {
        // Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeyStore")
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        }catch (e: Exception){
            e.printStackTrace()
        }

        // Generate the key
        val keyGenerator: KeyGenerator = try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }
        try {
            keyStore?.load(null)
            // The key spec is applied only on API 23 and up, where the key builder exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                keyGenerator.init(KeyGenParameterSpec.Builder("fingerPrintAuthenticationKey",
                     KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build())
            }
            keyGenerator.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * An empty stored value means NotRequested. Otherwise the value is decrypted and mapped by
     * name. For example, "Requested" gives Requested, while any unrecognised text gives
     * NotRequested.
     */
    private fun getAuthState():AuthState{
        val encryptedAuthState = SharedPreferencesManager.getInstance(context).getPreference("FingerprintAuthenticationState")
        if(!ViewUtils.equalsIgnoreCase(encryptedAuthState, ""))
        {
            val authState = SharedPreferencesManager.getInstance(context).decrypt(encryptedAuthState)
            return when(authState){
                "Activated" -> AuthState.Activated
                "Requested" -> AuthState.Requested
                "NotRequested" -> AuthState.NotRequested
                else -> AuthState.NotRequested
            }
        }else{
            return AuthState.NotRequested
        }
    }

    /**
     * Stores the enum name encrypted. Any failure is only printed, so the previous state stays in
     * place.
     */
    private fun setAuthState(authState:AuthState){
        val authStateString = authState.name
        try{
            val encrypted_authStateString = SharedPreferencesManager.getInstance(context).encrypt(authStateString)
            val editor = SharedPreferencesManager.getInstance(context).getEditor()
            editor.putString("FingerprintAuthenticationState",encrypted_authStateString)
            editor.apply()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    fun markRequested(){
        setAuthState(AuthState.Requested)
    }

    /**
     * True only when fingerprint use is fully ready and the user has never been asked, nor
     * activated it.
     */
    fun shouldRequest():Boolean{
        return isFingerprintReady() && (getAuthState() == AuthState.NotRequested)
    }

    /**
     * createKey must come before initCipher because it sets keyStore. If initCipher returns false,
     * nothing listens and the callback receives no events.
     */
    fun startAuthentication(sensorCallback:TextCallback) {
        createKey()
        this.sensorCallback = sensorCallback
        if (initCipher()) {
            // The cipher is null only if it was never created, and in that case no listening
            // starts.
            val cryptoObject = cipher?.let { FingerprintManager.CryptoObject(it) }
            authListener = AuthListener(context)
            if (cryptoObject != null) {
                authListener?.startListening(fingerprintManager, cryptoObject)
            }
        }
    }

    fun isActivated(): Boolean{
        return isFingerprintReady() && (getAuthState() == AuthState.Activated)
    }

    fun markActivated(){
        setAuthState(AuthState.Activated)
    }

    fun markNotRequested(){
        setAuthState(AuthState.NotRequested)
    }

    /**
     * This check requires only detected hardware, not the full readiness that shouldRequest and
     * isActivated use.
     */
    fun isRequested():Boolean{
        return isHardwareDetected() && (getAuthState() == AuthState.Requested)
    }

    /**
     * Returns false below API 23 or when the service lookup failed in init.
     */
    fun isHardwareDetected():Boolean{
        var returnValue = false
        if (fingerprintServiceAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnValue = fingerprintManager?.isHardwareDetected ?: false
        }
        return returnValue
    }

    fun showAuthDialog(activity:Context, callback: DialogActions){
        FingerprintActivationDialog(activity,callback).show()
    }

    /**
     * Does nothing if startAuthentication never created a listener.
     */
    fun cancelAuthentication(){
        authListener?.getCancellationSignal()?.cancel()
    }

    /**
     * The conditions short-circuit in order, so the stored-credentials check runs only when the
     * fingerprint conditions already hold.
     */
    fun isFingerprintReady():Boolean{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                canUseFingerprint() &&
                isHardwareDetected() &&
                CredentialsManager.getOrCreate(context).hasValidStoredCredentials()
    }

    /**
     * Declared inner so that its callbacks can reach the outer sensorCallback.
     */
    inner class AuthListener(private val appContext:Context) : FingerprintManager.AuthenticationCallback() {
        private var cancellationSignal: CancellationSignal? = null

        fun startListening(fingerprintManager: FingerprintManager?, cryptoObject: FingerprintManager.CryptoObject) {
            // A new signal is created before the permission check, so getCancellationSignal
            // returns a non-null signal after any call, even when authentication never started.
            cancellationSignal = CancellationSignal()
            if (ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            if(fingerprintManager != null){
                try{
                    // A failure to start is only logged, and the callback then receives no events.
                    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
                }catch (e:Exception){
                    ViewUtils.logException(e)
                }
            }
        }

        /**
         * returns the signal used to stop the fingerPrint reader.
         */
        fun getCancellationSignal(): CancellationSignal? {
            return cancellationSignal
        }

        /**
         * this will be only called if fingerPrint Authentication failed . but most probably not .
         * only when the fingerPrint taking process throws any error.
         * @param errMsgId the error code
         * @param errString the message that will be shown to user.
         */
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
            // this is for authentication error which is most probably not the case.
            sensorCallback?.onTextSet(errString)
        }

        /**
         * this will be if your finger print is wrong. when you input the fingerPrint but didn't
         * pass the authentication.
         */
        override fun onAuthenticationFailed() {
            // this is for user's Failed attempt .
            sensorCallback?.onClear()
        }

        /**
         * Help text, such as guidance for the user, is forwarded as it arrives.
         */
        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence){
            // this is for user instructions
            sensorCallback?.onHelpText(helpString)
        }

        /**
         * this will be called if finger print authorization contains a valid finger print . so you
         * can proceed with this result to the next step.
         * @param result the result of the authorisation.
         */
        override fun onAuthenticationSucceeded(
            result: FingerprintManager.AuthenticationResult) {
            // Success is signalled through onBack; the result and its CryptoObject are not used
            // further.
            sensorCallback?.onBack()
        }
    }
}
