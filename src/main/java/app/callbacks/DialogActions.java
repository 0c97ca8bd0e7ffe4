/*
 * Two no-argument callbacks, one for cancel and one for confirm.
 */
package app.callbacks;

public interface DialogActions {
  void onCancel() ;
  void onConfirm() ;
}
