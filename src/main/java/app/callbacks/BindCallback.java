/*
 * Callback receiving a TextView, a string list, a WebForm component and channel.
 */
package app.callbacks;

import android.widget.TextView;

import app.node.WebForm;

import java.util.ArrayList;

public interface BindCallback {
    void onBind(TextView text, ArrayList<String> objectRefs, WebForm.WebFormComponent c, String channel);
}
