/*
 * Keeps the app's AES key on disk only in RSA-encrypted form, using key pairs held in the Android
 * Keystore. provisionKey creates 32 random bytes, encrypts them with the public key under alias
 * lb_Alias and writes them to lb_e. When a lb_Alias_signature key exists, it also writes a Base64
 * SHA256withRSA signature of that ciphertext to lb_k_s. loadKey reads lb_e back and decrypts it
 * with the matching private key. createKeyPairIfMissing has to have run with lb_Alias before
 * either of them.
 */
package app.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    private static byte[] rsaDecrypt(byte[] encrypted)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey privateKey = getPrivateKey();

        Cipher cipher;
        // API 21 and below name the AndroidOpenSSL provider explicitly; later levels let the
        // platform choose.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                    "AndroidOpenSSL");
        } else {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] data = cipher.doFinal(encrypted);
        return data;
    }

    private static byte[] rsaEncrypt(byte[] secret)
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,  BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        PublicKey publicKey = getPublicKey();

        // Encrypt the text
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                "AndroidOpenSSL");
        // Unlike rsaDecrypt, this names the provider at every API level. With the 2048-bit default
        // from KeyPairGeneratorSpec, 32 secret bytes become 256 bytes of ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] encrypted = cipher.doFinal(secret);
        return encrypted;
    }

    /**
     * Looks in getFilesDir, the directory that writeFile fills through openFileOutput.
     */
    public static boolean fileExists(String fileName, Context context) {
        File filesDir = context.getFilesDir();
        File k = new File(filesDir.getAbsolutePath(), fileName);
        return k.exists();
    }

    /**
     * Overwrites any earlier lb_e, so a key returned by a previous call can no longer be loaded.
     * The raw key is returned for immediate use, and the signature file is skipped when signData
     * returns null.
     */
    public static byte[] provisionKey(Context context) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] aesKey = randomBytes();

        byte[] encryptedData = rsaEncrypt(aesKey);
        writeFile("lb_e", encryptedData, context);

        String strSignature = signData(encryptedData);
        if (strSignature != null) {
            writeSignature(strSignature, context);
        }

        return aesKey;
    }


    public static void createKeyPairIfMissing(Context context, String keystoreAlias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");

        // AndroidKeyStore has to be loaded, with no stream, before it can be queried.
        keyStore.load(null);

        boolean containsAlias = false;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias.equals(keystoreAlias)) {
                containsAlias = true;
                break;
            }
        }

        // Generates only when no entry has exactly this alias, so repeated calls keep the existing
        // pair.
        if (!containsAlias) {
            // Create new key if needed
            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 1);

            // The pair gets a self-signed certificate with subject CN=<alias>, a fixed serial
            // number and validity from now for one year.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keystoreAlias)
                    .setSubject(new X500Principal("CN=" + keystoreAlias))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            // Generation stores the pair under the alias, so the returned pair need not be kept.
            generator.generateKeyPair();
        }

    }

    private static byte[] randomBytes() {
        SecureRandom random;
        // 32 bytes make a 256-bit AES key.
        byte[] encryptBytes = new byte[32];
        random = new SecureRandom();
        random.nextBytes(encryptBytes);
        return encryptBytes;
    }

    private static PrivateKey getPrivateKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        // getKeyEntry returns null when the alias is absent or holds no private key, and this
        // dereference then throws NullPointerException.
        KeyStore.PrivateKeyEntry keyEntry = getKeyEntry();
        return keyEntry.getPrivateKey();
    }

    private static PublicKey getPublicKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        return getKeyEntry().getCertificate().getPublicKey();
    }

    private static KeyStore.PrivateKeyEntry getKeyEntry() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The alias is fixed here, so RSA work only finds keys made by createKeyPairIfMissing with
        // lb_Alias.
        KeyStore.Entry entry = store.getEntry("lb_Alias", null);
        if (entry == null) {
            return null;
        }
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            return null;
        }

        return ((KeyStore.PrivateKeyEntry) entry);
    }


    /**
     * The buffer is sized from the file length. A missing file has length 0, and FileInputStream
     * then throws FileNotFoundException.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        try {
            buf.read(bytes, 0, bytes.length);
        } finally {
            buf.close();
        }
        return bytes;
    }

    /**
     * Throws if provisionKey has not yet written lb_e; AesGcmCipher.getInstance turns that into a
     * null instance.
     */
    public static byte[] loadKey(Context context) throws IOException,  InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File file = new File(context.getFilesDir(), "lb_e");

        byte[] encrypted = readFileBytes(file);
        return rsaDecrypt(encrypted);
    }


    /**
     * Returns null when the signing alias is missing or is not a private-key entry, and
     * provisionKey then writes no signature.
     */
    private static String signData(byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "lb_Alias_signature";
        KeyStore.Entry entry = store.getEntry(alias, null);
        if (entry == null) {
            return null;
        }
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            return null;
        }

        Signature privateSignature = Signature.getInstance("SHA256withRSA");
        privateSignature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        privateSignature.update(data);

        return Base64.encodeToString(privateSignature.sign(), Base64.DEFAULT);
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name and keeps it private to the app.
     */
    public static void writeFile(String fileName, byte[] data, Context context) throws IOException {
        FileOutputStream fileOutputStream;
        fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            fileOutputStream.write(data);
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * The Base64 text is ASCII, so FileWriter's default charset does not change it. IO failures
     * propagate; otherwise true is returned.
     */
    private static boolean writeSignature(String signedData, Context context) throws IOException {
        File filesDir = context.getFilesDir();
        File k = new File(filesDir.getAbsolutePath(), "lb_k_s");

        if (k.exists()) {
            k.delete();
        }

        FileWriter wr = new FileWriter(k.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(wr);
        try {
            bw.write(signedData);
        } finally {
            bw.close();
        }
        return true;
    }

}
