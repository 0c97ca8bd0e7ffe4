/*
 * Three callbacks: a submit carrying host, refcode, tag, message and flags, a matching save, and
 * an account update.
 */
package app.callbacks;

public interface SubmitCallbacks {
public void onSubmit(String host, Boolean sync, String refcode, String tag, String message, String qr, boolean supervisor_pass, boolean passive) ;
public void onSave(String host, String refcode, String tag, String message) ;
public void onUpdate(String account, String refcode) ;
}
