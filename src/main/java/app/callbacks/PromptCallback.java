/*
 * Callback receiving a prompt dialog fragment, font and variable lists, and a string.
 */
package app.callbacks;

import java.util.ArrayList;

public interface PromptCallback {
    public void onPrompt(androidx.appcompat.app.AppCompatDialogFragment promptDialog, ArrayList<String> fonts, ArrayList<String> variables, String INV) ;
}
