/*
 * Describes one pinning entry and checks that its bundled certificate file is unchanged. verify
 * reads the raw resource, hashes it with SHA-256, formats the digest as upper-case hex and
 * compares it with the expected value through ViewUtils.equalsIgnoreCase. getHosts and
 * getCertificatePin feed PinRegistry's lookups and its OkHttp pinner.
 */
package app.security;

import android.content.Context;

import app.util.ViewUtils;

import kotlin.collections.CollectionsKt;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class PinnedHost {

    public PinnedHost(String host, int rawResourceId, String expectedCrtFileSHA, String certificateSHA256) {
        this.rawResourceId = rawResourceId;
        this.expectedFileHash = expectedCrtFileSHA;
        this.certificatePin = certificateSHA256;
        hosts = CollectionsKt.arrayListOf(new String[]{host});
    }



    public PinnedHost(ArrayList<String> hosts, int rawResourceId, String expectedCrtFileSHA, String certificateSHA256) {
        this.rawResourceId = rawResourceId;
        this.expectedFileHash = expectedCrtFileSHA;
        this.certificatePin = certificateSHA256;
        // The caller's list is kept, not copied, so later changes to it alter which hosts match.
        this.hosts = hosts;
    }

    private String certificatePin;
    /**
     * Field initializers run before constructor bodies, so both constructors replace this empty
     * list.
     */
    private ArrayList<String> hosts = new ArrayList<>();
    private String expectedFileHash;
    private int rawResourceId;

    public final String getCertificatePin() {
        return certificatePin;
    }

    public final ArrayList<String> getHosts() {
        return hosts;
    }

    /**
     * Zero-padded to twice the byte count, so 32 digest bytes always give 64 hex digits with
     * leading zeros kept. Signum 1 keeps the value positive.
     */
    private final String toHex(byte[] bytes) {
        String fmt = "%0" + (bytes.length * 2) + "X";
        Object[] args = new Object[]{new BigInteger(1, bytes)};
        String hex = String.format(fmt, args);
        return hex;
    }

    private final byte[] sha256(byte[] crtByteArray) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest.reset();
        byte[] hash = digest.digest(crtByteArray);
        return hash;
    }

    private final byte[] readRawResource(Context context, int resId) {
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            // The whole resource is read into memory and try-with-resources closes the stream. Any
            // failure returns null.
            byte[] crtByteArray = com.tom_roush.pdfbox.io.IOUtils.toByteArray(inputStream);
            return crtByteArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private final String hashRawResource(Context context, int resId) {
        byte[] crtByteArray = readRawResource(context, resId);
        if (crtByteArray == null) {
            // A missing or unreadable resource gives the empty string instead of a hash, and
            // verify compares that with the expected value.
            return "";
        }
        byte[] byteArray = sha256(crtByteArray);
        return toHex(byteArray);
    }

    public final boolean verify(Context context) {
        String fileHash = hashRawResource(context, this.rawResourceId);
        return ViewUtils.INSTANCE.equalsIgnoreCase(fileHash, expectedFileHash);
    }
}
