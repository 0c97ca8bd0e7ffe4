/*
 * Four no-result callbacks: text set, clear, help text and back.
 */
package app.callbacks;

public interface TextCallback {
   void onTextSet(CharSequence text) ;
   void onClear() ;
   void onHelpText(CharSequence text) ;
   void onBack() ;
}
