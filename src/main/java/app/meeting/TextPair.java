/*
 * Holds a fixed key and value pair of strings; only the value has a getter.
 */
package app.meeting;

public final class TextPair {
    private final String key;
    private final String value;

    public TextPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
