/*
 * Keeps app files encrypted at rest with AesGcmCipher and turns them back into plaintext copies in
 * the cache directory on demand. saveEncrypted and saveEncryptedStream encrypt a whole byte array
 * in memory and write it under the files or cache directory. retrieveDecryptedFile and
 * decryptFileToCache fetch the key bytes from the application object and hand off to
 * decryptToCache, which writes the plaintext through LocalStorageManager. loadBytes and loadText
 * read back only from the files directory. sha256Hex gives an uppercase hex digest of a string.
 */
package app.util;

import android.content.Context;

import app.security.AesGcmCipher;
import app.security.KeyStoreHelper;
import app.session.LocalStorageManager;
import app.session.ViewerFileManager;

import com.alsavio.LB_Objects.LBApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncryptedFileStore {

    private static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Writes the high nibble, then the low one, so 0x3A becomes "3A"; for -1 the sign-extended
     * shift still masks to 15, giving "FF".
     */
    private static void appendHexByte(StringBuffer sb, byte b) {
        sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
    }

    /**
     * A null array gives an empty string; otherwise the result is exactly two uppercase characters
     * per byte.
     */
    private static String toHex(byte[] binary) {
        if ((binary == null)) return "";
        int len = binary.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (byte b : binary)
            appendHexByte(sb, b);
        return sb.toString();
    }

    /**
     * Reads the whole file into one array sized from its length, then decrypts it with the cipher
     * for this context. keyBytes only decides whether to go on: it is not passed to the cipher.
     */
    private static File decryptToCache(File pdfFile, Context context, byte[] keyBytes, String name) {
        try {
            byte[] fileBytes = new byte[(int) pdfFile.length()];
            FileInputStream fis = new FileInputStream(pdfFile);
            try {
                fis.read(fileBytes);
            } finally {
                fis.close();
            }

            // The file has already been read at this point, so a missing file still throws before
            // a null key can return null.
            if (keyBytes == null) return null;

            AesGcmCipher cipher = AesGcmCipher.getInstance(context);
            byte[] decrypted = cipher.decrypt(fileBytes);

            // The plaintext copy is named by the caller, so a second call with the same name
            // replaces the earlier copy.
            File cachedPdf = new File(context.getCacheDir(), "/" + name);
            LocalStorageManager.Companion.saveDecryptedBytes(cachedPdf, decrypted);

            return cachedPdf;

        } catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged, even though this method declares
            // no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * isPermanent picks the files directory over the cache directory. The only return is true;
     * failures surface as exceptions from the cipher or from the write.
     */
    public static boolean saveEncrypted(Context context, String filename, byte[] fileBytes, boolean isPermanent) throws IOException {

        File fileName;
        if(isPermanent)
            fileName = new File(context.getFilesDir(), "/" + filename);
        else
            fileName = new File(context.getCacheDir(), "/" + filename);

        ViewUtils.INSTANCE.logEvent("PDFDocument", "Storing " + fileName);

        AesGcmCipher cipher = AesGcmCipher.getInstance(context);
        byte[] encrypted = cipher.encrypt(fileBytes);

        // The stream is closed in finally, so a failed write does not leave the descriptor open.
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            fos.write(encrypted);
        } finally {
            fos.close();
        }

        return true;
    }

    /**
     * Same as saveEncrypted, except that the stream is drained fully into memory before it is
     * encrypted.
     */
    public static boolean saveEncryptedStream(boolean isPermanent, String filename, InputStream fileStream, Context context) throws IOException {
        File fileName;
        if(isPermanent)
            fileName = new File(context.getFilesDir(), "/" + filename);
        else
            fileName = new File(context.getCacheDir(), "/" + filename);

        byte [] fileBytes = ViewUtils.INSTANCE.readAllBytes(fileStream);

        AesGcmCipher cipher = AesGcmCipher.getInstance(context);
        byte[] encrypted = cipher.encrypt(fileBytes);

        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            fos.write(encrypted);
        } finally {
            fos.close();
        }

        return true;
    }

    /**
     * Null input gives null, as does any digest failure. Otherwise the result is 64 uppercase hex
     * characters of the UTF-8 bytes.
     */
    public static String sha256Hex(String text) {
        if(text == null) return null;

        try {
            MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(text.getBytes(StandardCharsets.UTF_8));
            byte[] sha256Bytes = messageDigest.digest();
            return toHex(sha256Bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string, never null, when loadBytes fails, so callers cannot tell a missing
     * file from an empty one.
     */
    public static String loadText(Context context, String filename, AesGcmCipher cipher) {
        String result = "";
        byte [] data = loadBytes(context, filename, cipher);
        if(data != null) {
            try {
                result = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads only from the files directory, never the cache. Any read or decrypt error is printed
     * and turned into null.
     */
    public static byte[] loadBytes(Context context, String filename, AesGcmCipher cipher) {
        byte [] encrypted = null;
        File cacheFile = new File(context.getFilesDir(), "/" + filename);
        try {
            encrypted = cipher.decrypt(KeyStoreHelper.readFileBytes(cacheFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Unlike the save methods, the name is used without a leading slash. The directory choice
     * matches theirs.
     */
    public static File resolveFile(Context context, boolean isPermanent, String cachedPdfName) {
        File pdfFile = null;
        if(isPermanent) {
            pdfFile = new File(context.getFilesDir(), cachedPdfName);
        }else {
            pdfFile = new File(context.getCacheDir(), cachedPdfName);
        }
        return pdfFile;
    }

    public static File retrieveDecryptedFile(Context context, String path,
                                             String cachedPdfName, ViewerFileManager fileViewer) {
        // Always looks in the files directory, so it only finds entries saved with isPermanent
        // true.
        File pdfFile = resolveFile(context, true, path);

        ViewUtils.INSTANCE.logEvent("PDFDocument", "Retrieve " + pdfFile);

        // A null key makes decryptToCache return null; other failures are rethrown.
        byte[] keyBytes = LBApplication.Companion.getApplication(context).getKeyBytes();

        File cachedPdf = decryptToCache(pdfFile, context, keyBytes, cachedPdfName);
        if (cachedPdf != null)
            return cachedPdf;

        return null;
    }

    /* Decrypts the file into the cache directory; returns null when no key is available. */
    public static File decryptFileToCache(File file, Context context, String cachedPdfFileName) {
        // The cast requires the application context to be an LBApplication; any other type throws
        // ClassCastException before anything is decrypted.
        byte[] keyBytes = ((LBApplication) context.getApplicationContext()).getKeyBytes();
        File cachedFile = decryptToCache(file, context, keyBytes, cachedPdfFileName);
        if (cachedFile != null) {
            return cachedFile;
        }
        return null;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased at runtime,
        // so checked exceptions pass through unwrapped. The return type exists only so callers can
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
