/*
 * Two callbacks that both receive a string list: once loaded, and on change.
 */
package app.callbacks;

import java.util.ArrayList;

public interface ListCallback {
    void onListLoaded(ArrayList<String> list) ;
    void onListChanged(ArrayList<String> list);
}
