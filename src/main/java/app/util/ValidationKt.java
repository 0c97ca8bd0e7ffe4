/*
 * Static helpers shaped like Kotlin top-level functions: email validation, reading a stream into a
 * string, and converting nullable Booleans.
 */
package app.util;

import android.util.Patterns;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Objects;

public final class ValidationKt {
    public static final boolean isValidEmail(CharSequence charSequence) {
        // Null or empty input returns false before the platform email pattern is applied.
        if (charSequence == null ? true : charSequence.length() == 0)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }

    /**
     * Reads the whole stream as one string and closes it afterwards, including on failure.
     */
    public static final String readText(InputStream inputStream, Charset charSet) {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charSet);
        BufferedReader bufferedReader = (Object) inputStreamReader instanceof BufferedReader ? (BufferedReader) (Object) inputStreamReader :
                        new BufferedReader(inputStreamReader, 8192);
        String text;
        try {
            text = TextStreamsKt.readText(bufferedReader);
        } catch(Throwable exception) {
            try {
                throw exception;
            } finally {
                // closeFinally closes the reader and, if closing also fails, adds that error as
                // suppressed on the original exception.
                CloseableKt.closeFinally(bufferedReader, exception);
            }
        }
        CloseableKt.closeFinally(bufferedReader, null);
        return text;
    }

    /**
     * Bit 0 of i set means UTF-8 is used in place of charSet, so a call with i = 1 ignores
     * charSet.
     */
    public static String readTextDefault(InputStream inputStream, Charset charSet, int i, Object o) {
        Charset utf8;
        if ((i & 1) != 0) {
            utf8 = Charsets.UTF_8;
        } else {
            utf8 = charSet;
        }
        return readText(inputStream, utf8);
    }

    public static final boolean orFalse(Boolean value) {
        // Null maps to false.
        return value == null ? Boolean.FALSE : value.booleanValue();
    }

    public static final int isTrue(Boolean value) {
        // Only Boolean.TRUE gives 1; false and null both give 0.
        return Objects.equals(value, Boolean.TRUE) ? 1 : 0;
    }
}
