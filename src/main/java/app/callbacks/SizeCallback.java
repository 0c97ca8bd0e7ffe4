/*
 * Callback receiving a new width and height as two int values.
 */
package app.callbacks;

public interface SizeCallback {
    void onSizeChanged(int w, int h) ;

}
