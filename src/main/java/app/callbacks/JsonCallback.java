/*
 * Callback receiving a JSON string and a JSONArray named children once loaded.
 */
package app.callbacks;

import org.json.JSONArray;

public interface JsonCallback {
    void onJsonLoaded(String json, JSONArray children);
}
