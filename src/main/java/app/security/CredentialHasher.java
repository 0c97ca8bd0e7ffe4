/*
 * Produces a salted PBKDF2 hash of a credential string and keeps the salt encrypted in the app
 * file lb_pbkdf2. storeSalt makes a 32-byte salt, encrypts it with AesGcmCipher and writes it.
 * hashCredentials reads the salt back through EncryptedFileStore and joins the Base64 salt and the
 * Base64 derived key with "$". Subclasses supply both algorithm names.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import app.util.ViewUtils;
import app.util.EncryptedFileStore;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CredentialHasher {

    protected String secureRandomAlgorithm;

    protected String secretKeyAlgorithm;

    /**
     * Runs 8000 iterations for a 256-bit key. Null or empty credentials throw before any
     * derivation.
     */
    private String derivePbkdf2Key(String rawCredentials, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (rawCredentials == null || rawCredentials.length() == 0) {
            throw new IllegalArgumentException("Empty credentials are not supported.");
        }

        int iterations = 8000;

        PBEKeySpec spec = new PBEKeySpec(rawCredentials.toCharArray(), salt, iterations, 256);
        SecretKey secretKey = SecretKeyFactory.getInstance(secretKeyAlgorithm).generateSecret(spec);
        return Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
    }

    private static byte[] loadKeyMaterial(AesGcmCipher cipher, Context context) {
        return EncryptedFileStore.loadBytes(context, "lb_pbkdf2", cipher);
    }



    public boolean storeSalt(AesGcmCipher cipher, Context context) {

        try {
            SecureRandom random = SecureRandom.getInstance(secureRandomAlgorithm);

            // generateSeed draws its 32 bytes from the seed source, not from the generator's own
            // output stream.
            byte[] salt = random.generateSeed(32);
            if (salt == null || salt.length == 0) {
                return false;
            }

            byte[] encrypted = cipher.encrypt(salt);
            KeyStoreHelper.writeFile("lb_pbkdf2", encrypted, context);
            return true;
        } catch (NoSuchAlgorithmException e) {
            ViewUtils.INSTANCE.logAnalyticsEvent(context, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            ViewUtils.INSTANCE.logAnalyticsEvent(context, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            ViewUtils.INSTANCE.logAnalyticsEvent(context, e.getLocalizedMessage());
            e.printStackTrace();
        }

        return false;
    }

    public String hashCredentials(Context context, AesGcmCipher cipher, String rawCredentials) {
        byte[] salt = loadKeyMaterial(cipher, context);
        try {
            String saltAsString = Base64.encodeToString(salt, Base64.DEFAULT);
            String pass = derivePbkdf2Key(rawCredentials, salt);
            // Example: a 32-byte salt and a 32-byte key each encode to 44 Base64 characters plus
            // the newline that DEFAULT appends, one on each side of the "$".
            return saltAsString + "$" + pass;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, such as empty credentials or a null salt, returns the empty string.
        return "";
    }

}
