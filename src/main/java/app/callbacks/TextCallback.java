package app.callbacks;

/**
 * Four methods with no defaults; every implementer must define all four.
 */
public interface TextCallback {
   void onTextSet(CharSequence text) ;
   void onClear() ;
   void onTextChanged2(CharSequence text) ;
   void onBack() ;
}
