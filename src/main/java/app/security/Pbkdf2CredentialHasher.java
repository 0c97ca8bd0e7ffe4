/*
 * Fills in CredentialHasher's algorithm names: SHA1PRNG for salts, and PBKDF2 with HMAC-SHA256
 * when SecretKeyFactory offers it, else HMAC-SHA1. getInstance hands out one lazily built object,
 * so useSha1 changes the algorithm for every later caller.
 */
package app.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKeyFactory;

/**
 * Uses the best available PBKDF2 algorithm.
 */
public class Pbkdf2CredentialHasher extends CredentialHasher {

    private static Pbkdf2CredentialHasher instance;

    public Pbkdf2CredentialHasher() {
        super.secureRandomAlgorithm = "SHA1PRNG";

        if (supportsAlgorithm("PBKDF2WithHmacSHA256")) {
            super.secretKeyAlgorithm = "PBKDF2WithHmacSHA256";
        } else {
            super.secretKeyAlgorithm = "PBKDF2WithHmacSHA1";
        }

    }

    public static Pbkdf2CredentialHasher getInstance() {
        if (instance == null) {
            instance = new Pbkdf2CredentialHasher();
        }
        return  instance;
    }

    /**
     * Probes by requesting a factory; a missing algorithm prints its trace and returns false.
     */
    public boolean supportsAlgorithm(String algorithm) {
        try {
            SecretKeyFactory.getInstance(algorithm);
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean supportsSha256Pbkdf2() {
        return supportsAlgorithm("PBKDF2WithHmacSHA256");
    }

    /**
     * Returns this for chaining. Hashes derived after the switch differ from SHA-256 ones for the
     * same credential and salt.
     */
    public Pbkdf2CredentialHasher useSha1() {
        super.secretKeyAlgorithm = "PBKDF2WithHmacSHA1";
        return this;
    }
}
