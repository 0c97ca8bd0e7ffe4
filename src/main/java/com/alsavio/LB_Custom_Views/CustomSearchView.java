/*
 * Wraps a SearchView, inflated from a layout, inside a LinearLayout. Construction inflates the
 * layout into this view and looks up the SearchView. It then attaches a SearchQueryListener built
 * with this instance, whitens the search plate through ViewHelper and adds a click listener that
 * expands the box. A SearchLayoutCallbacks receiver can be stored through either
 * setSearchLayoutCallbacks or setCallback; both assign the same field.
 */
package com.alsavio.LB_Custom_Views;

import android.content.Context;
import android.util.AttributeSet;

import com.alsavio.R;

import app.util.ViewHelper;

public final class CustomSearchView extends android.widget.LinearLayout {
    public android.widget.SearchView searchView;

    private CustomSearchView.SearchLayoutCallbacks searchLayoutCallbacks;

    // Expands the search view when it is tapped
    private final android.view.View.OnClickListener clickListener = (android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
        public final void onClick(android.view.View it) {
            // Tapping the view calls setIconified(false), which expands the search field; views
            // that are not a SearchView are ignored.
            if(it instanceof android.widget.SearchView) {
                android.widget.SearchView iconSearchView = (android.widget.SearchView)it;
                iconSearchView.setIconified(false);
            }
        }
    });

    /**
     * Created during field initialization, before the constructor body runs, and given this view
     * so it can reach the stored callbacks.
     */
    private final com.alsavio.LB_Custom_Views.SearchQueryListener queryListener = new com.alsavio.LB_Custom_Views.SearchQueryListener(this);

    public CustomSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private final void initViews() {
        android.view.View.inflate(this.getContext(), R.layout.meetings_tab_search_layout, (android.view.ViewGroup)this);
        android.view.View view = this.findViewById(R.id.meetings_search_view);
        // The field has to be set here, because the following lines read it back through
        // getSearchView.
        this.setSearchView((android.widget.SearchView)view);
        this.getSearchView().setOnQueryTextListener(this.queryListener);
        ViewHelper.INSTANCE.whitenSearchPlate(this.getSearchView());
        this.getSearchView().setOnClickListener(this.clickListener);
    }

    public final android.widget.SearchView getSearchView() {
        return this.searchView;
    }

    public final void setSearchView(android.widget.SearchView searchView) {
        this.searchView = searchView;
    }

    public final CustomSearchView.SearchLayoutCallbacks getSearchLayoutCallbacks() {
        return this.searchLayoutCallbacks;
    }

    public final void setSearchLayoutCallbacks(CustomSearchView.SearchLayoutCallbacks callbacks) {
        this.searchLayoutCallbacks = callbacks;
    }

    public final void setCallback(CustomSearchView.SearchLayoutCallbacks searchLayoutCallbacks) {
        this.searchLayoutCallbacks = searchLayoutCallbacks;
    }

    /**
     * Single-method receiver for a query string; this class only stores it.
     */
    public interface SearchLayoutCallbacks {
        void onQueryText(String query);
    }
}
