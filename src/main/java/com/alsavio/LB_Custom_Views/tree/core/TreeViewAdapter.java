package com.alsavio.LB_Custom_Views.tree.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a tree of TreeNodes. Only the roots and the children of expanded
 * nodes are shown; a row is drawn by the TreeAdapter whose layout id matches the node content's
 * layout id, and is indented by its depth.
 */
public final class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onNodeClicked runs first on every row click; returning true consumes the click. Otherwise a
     * node with children is expanded or collapsed and onNodeToggled reports the new state.
     */
    public interface NodeListener {
        void onNodeToggled(boolean expanded, RecyclerView.ViewHolder holder);

        boolean onNodeClicked(TreeNode<?> node, RecyclerView.ViewHolder holder);
    }

    /** Indentation of one tree level, in dp. */
    private static final int INDENT_DP = 16;

    private final List<TreeNode<?>> displayNodes = new ArrayList<>();
    private final List<? extends TreeAdapter<?>> binders;
    private NodeListener nodeListener;
    /**
     * Holder of the row whose node carries the "loaded" (selected) flag, recorded when it is bound.
     */
    private RecyclerView.ViewHolder selectedHolder;

    public TreeViewAdapter(List<? extends TreeNode<?>> roots, List<? extends TreeAdapter<?>> binders) {
        this.binders = binders;
        for (TreeNode<?> root : roots) {
            displayNodes.add(root);
            if (root.isExpanded()) {
                addVisibleChildren(root, displayNodes.size());
            }
        }
    }

    public void setNodeListener(NodeListener listener) {
        this.nodeListener = listener;
    }

    public RecyclerView.ViewHolder getSelectedHolder() {
        return selectedHolder;
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        TreeItem content = displayNodes.get(position).getContent();
        return content == null ? 0 : content.getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        TreeAdapter<?> binder = binderFor(viewType);
        if (binder == null) {
            return new TreeAdapter.ViewHolder(view);
        }
        return binder.createViewHolder(view);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TreeNode<?> node = displayNodes.get(position);
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        int indent = (int) (node.getDepth() * INDENT_DP * density);
        holder.itemView.setPaddingRelative(indent, holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingEnd(), holder.itemView.getPaddingBottom());

        TreeAdapter binder = binderFor(getItemViewType(position));
        if (binder != null) {
            binder.bindViewHolder(holder, position, node);
        }
        if (node.isLoaded()) {
            selectedHolder = holder;
        } else if (selectedHolder == holder) {
            // A recycled holder that now shows another node is no longer the selected row.
            selectedHolder = null;
        }
        holder.itemView.setOnClickListener(v -> onRowClicked(holder));
    }

    private void onRowClicked(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        TreeNode<?> node = displayNodes.get(position);
        if (nodeListener != null && nodeListener.onNodeClicked(node, holder)) {
            return;
        }
        if (node.isLeaf()) {
            return;
        }
        boolean expanded = node.toggleExpand();
        if (expanded) {
            int added = addVisibleChildren(node, position + 1) - (position + 1);
            notifyItemRangeInserted(position + 1, added);
        } else {
            int removed = removeVisibleChildren(position);
            notifyItemRangeRemoved(position + 1, removed);
        }
        if (nodeListener != null) {
            nodeListener.onNodeToggled(expanded, holder);
        }
    }

    /**
     * Inserts the children of node at index, and below each expanded child its own visible
     * children. Returns the index after the last inserted node.
     */
    private int addVisibleChildren(TreeNode<?> node, int index) {
        List<TreeNode<?>> children = node.getChildren();
        if (children == null) {
            return index;
        }
        for (TreeNode<?> child : children) {
            displayNodes.add(index++, child);
            if (child.isExpanded()) {
                index = addVisibleChildren(child, index);
            }
        }
        return index;
    }

    /**
     * Removes every shown row below position that is deeper than the node at position. Returns the
     * number of rows removed.
     */
    private int removeVisibleChildren(int position) {
        int depth = displayNodes.get(position).getDepth();
        int removed = 0;
        while (position + 1 < displayNodes.size() && displayNodes.get(position + 1).getDepth() > depth) {
            displayNodes.remove(position + 1);
            removed++;
        }
        return removed;
    }

    private TreeAdapter<?> binderFor(int layoutId) {
        for (TreeAdapter<?> binder : binders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        return null;
    }
}
