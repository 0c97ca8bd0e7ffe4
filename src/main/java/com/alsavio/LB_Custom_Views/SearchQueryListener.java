/*
 * Forwards each change of search text to the callbacks held by the owning CustomSearchView, and
 * skips the call when none are set. Both handlers return false, so the SearchView keeps its
 * default handling.
 */
package com.alsavio.LB_Custom_Views;

import android.widget.SearchView;

public final class SearchQueryListener implements SearchView.OnQueryTextListener
{
    final CustomSearchView searchView;

    SearchQueryListener(CustomSearchView customSearchView){
        searchView = customSearchView;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        CustomSearchView.SearchLayoutCallbacks callbacks = searchView.getSearchLayoutCallbacks();
        if (callbacks != null) {
            callbacks.onQueryText(newText);
        }
        return false;
    }

}
