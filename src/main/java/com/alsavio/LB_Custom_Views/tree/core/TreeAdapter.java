/*
 * Abstract base for tree row adapters: a subclass makes its holder from a row view and fills it
 * for a position and a TreeNode, while TreeItem supplies the row layout id.
 */
package com.alsavio.LB_Custom_Views.tree.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

    public abstract class TreeAdapter<VH extends RecyclerView.ViewHolder> implements TreeItem {

    /**
     * create ViewHolder from View
     *
     * @param view
     * @return ViewHolder
     */
    public abstract VH createViewHolder(View view);

    public abstract void bindViewHolder(VH holder, int position, TreeNode<?> node);

        public static class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View view) {
                super(view);
            }
        }
}
