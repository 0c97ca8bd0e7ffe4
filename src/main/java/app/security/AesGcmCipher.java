/*
 * Encrypts and decrypts bytes with one shared AES key recovered by KeyStoreHelper.loadKey. encrypt
 * prepends a random 12-byte IV to the AES/GCM ciphertext and Base64-encodes the result. decrypt
 * reverses that layout and, if any step throws, retries the raw input with the provider's default
 * "AES" transformation. getInstance must succeed first, since the singleton carries the key.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmCipher {

    /**
     * Serves both as the key algorithm in getKeySpec and as the whole transformation in the
     * decrypt fallback, where the provider picks the mode and padding.
     */
    private final String aesAlgorithm = "AES";


    private final String rsaAlgorithm = "RSA";

    private byte[] keyBytes = null;
    private final String transformation = "AES/GCM/NoPadding";
    /**
     * Passed to GCMParameterSpec as the tag length in bits, so each ciphertext ends in a 16-byte
     * tag.
     */
    private final int keySizeBits = 128;
    /** GCM's 12-byte IV: the platform's AES/GCM cipher takes no other length. */
    private final int ivLength = 12;
    private static AesGcmCipher instance;

    private AesGcmCipher(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    /**
     * On first use this loads the key through the application context. If loading throws, the
     * trace is printed, null is returned and the next call tries again.
     */
    public static AesGcmCipher getInstance(Context context) {
        if (instance == null) {
            try {
                Context ctx = context.getApplicationContext();
                byte[] key = KeyStoreHelper.loadKey(ctx);
                instance = new AesGcmCipher(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Example: a 40-byte decoded buffer gives a 12-byte IV and 28 bytes of ciphertext and tag, so
     * 12 plaintext bytes. A null input returns null.
     */
    public byte[] decrypt(byte[] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (encryptedData == null) {
            return null;
        }
        SecretKeySpec keySpec = getKeySpec();

        try {
            // The expected layout is unpadded Base64 of a 12-byte IV followed by ciphertext and
            // tag.
            byte[] decoded = Base64.decode(encryptedData, Base64.NO_PADDING);
            Cipher cipher = Cipher.getInstance(transformation);
            byte[] iv = new byte[ivLength];
            // A decoded buffer shorter than 12 bytes makes this copy throw, which leads to the
            // fallback below.
            System.arraycopy(decoded, 0, iv, 0, iv.length);
            byte[] encrypted = new byte[decoded.length - ivLength];
            System.arraycopy(decoded, ivLength, encrypted, 0, encrypted.length);

            // doFinal checks the tag, so a wrong key or altered bytes also throw and end in the
            // fallback.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(keySizeBits, iv));

            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to plain AES for data not in the IV + GCM layout
        Cipher cipher = Cipher.getInstance(aesAlgorithm);
        // The fallback gets the original Base64 bytes, not the decoded ones, and its exceptions
        // reach the caller as declared.
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(encryptedData);
    }


    public byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        SecretKeySpec keySpec = getKeySpec();

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
            byte[] iv = new byte[ivLength];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(keySizeBits, iv));
            // Example: 5 input bytes give 21 bytes with the tag, and 33 once the IV is prepended,
            // before Base64.
            byte[] encrypted = cipher.doFinal(data);
            byte[] enc = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, enc, 0, iv.length);
            System.arraycopy(encrypted, 0, enc, iv.length, encrypted.length);
            enc = Base64.encode(enc, Base64.NO_PADDING);
            return enc;
        } catch (Throwable e) {
            // Failures are rethrown unchanged, so callers can see checked exceptions such as
            // InvalidKeyException that encrypt does not declare.
            throw sneakyThrow(e);
        }
    }

    public SecretKeySpec getKeySpec() {
        return new SecretKeySpec(keyBytes, aesAlgorithm);
    }

    // Rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable escapes without a
        // ClassCastException and nothing is ever returned.
        throw (T) thrown;
    }

}
