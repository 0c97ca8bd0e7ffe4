/*
 * Generic tree node holding TreeItem content, a child list, a parent link and flags for expansion,
 * loading and selection. addChild links child and parent both ways and clears the child's cached
 * depth, which getDepth then recomputes lazily by walking up through parents. expandAll pushes the
 * expanded flag down the whole subtree, while expand and toggleExpand act on one node only. clone
 * copies just the content and the expanded flag, never the links.
 */
package com.alsavio.LB_Custom_Views.tree.core;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tree node
 */

public final class TreeNode<T extends TreeItem> implements Cloneable {

        public static final Companion Companion = new Companion();
        private T content;
        private ArrayList<TreeNode<?>> children;
        private TreeNode<?> parent;
        /**
         * Cached depth, where -1 means not yet computed; the constructor and addChild both set it
         * to -1.
         */
        private int depth;
        private boolean expanded;
        private boolean selected;
        private boolean loaded;

        /**
         * A root returns 0. Otherwise a cached -1 is replaced by the parent's depth plus one,
         * recursing upward, so root to A to B gives B a depth of 2. Later calls reuse the cache
         * without looking at the parent again.
         */
        public final int getDepth() {
          boolean root = this.isRoot();
          int newDepth = 0;
          if (!root) {
             if (this.depth == -1) {
                TreeNode<?> parentNode = this.parent;
                if (parentNode != null) {
                   newDepth = parentNode.getDepth() + 1;
                }
                this.depth = newDepth;
             }
          } else {
             // the root always sits at depth 0
             this.depth = newDepth;
          }

           return this.depth;
        }

        /**
         * Appends the node and points its parent at this node. It returns this node, not the
         * child, so calls can be chained on the parent. The child's cached depth is cleared so the
         * next getDepth call works it out again.
         */
        public final TreeNode<?> addChild(TreeNode<?> node) {
          if (this.children == null) {
         this.children = (new ArrayList<>());
          }

          ArrayList<TreeNode<?>> childList = this.children;
          if (childList != null) {
            childList.add(node);
          }

          node.parent = (this);
          node.depth = -1;
           return this;
        }

        public final boolean isRoot() {
           return this.parent == null;
        }

        /**
         * A node is a leaf when its child list is null or empty; the constructor always creates a
         * list, so emptiness is what decides.
         */
        public final boolean isLeaf() {
           if (this.children == null) {
              return true;
           } else {
              ArrayList<TreeNode<?>> childList = this.children;
              if (childList != null) {
                 boolean empty = childList.isEmpty();
                 if (empty) {
                    return true;
                 }
              }

          }
               return false;

        }

        public final void expand() {
          if (!this.expanded) {
             this.expanded = true;
          }

        }

        /**
         * Expands this node, then recurses into each child, so every descendant ends up expanded;
         * an empty child list ends the recursion at that node.
         */
        public final void expandAll() {
           this.expand();
           ArrayList<TreeNode<?>> childList = this.children;
           if (childList != null) {
              boolean empty = childList.isEmpty();
             if (empty) {
               return;
              }
          }

          childList = this.children;
          // Falls back to an empty list when children is null, so the loop runs zero times instead
          // of throwing.
          Iterator<TreeNode<?>> iterator = (childList == null ? new ArrayList<TreeNode<?>>() : childList).iterator();

          while (iterator.hasNext()) {
             TreeNode<?> node = iterator.next();
             node.expandAll();
          }

        }

        /**
         * Flips the flag and returns the new value, so a collapsed node returns true.
         */
        public final boolean toggleExpand() {
           this.expanded = !this.expanded;
          return this.expanded;
        }

        public final boolean isExpanded() {
           return this.expanded;
        }

        public final boolean isLoaded() {
           return this.loaded;
        }

        public final void setLoaded(boolean loaded) {
           this.loaded = loaded;
        }

        public final boolean isSelected() {
           return this.selected;
        }

        public TreeNode(T content) {
           this.content = content;
           // Depth starts uncomputed and children starts as an empty list, so getDepth and isLeaf
           // work before any addChild call.
           this.depth = -1;
         this.children = (new ArrayList<TreeNode<?>>());
        }

       public final ArrayList<TreeNode<?>> getChildren() {
        return this.children;
        }

        public final T getContent() {
         return this.content;
        }

        /**
         * Shallow copy: it shares the content reference and keeps the expanded flag, but has no
         * parent or children, depth -1, and loaded and selected false.
         */
        @Override
        public TreeNode<T> clone() {
          TreeNode<T> treeItem = new TreeNode<>(this.content);
           treeItem.expanded = this.expanded;
           return treeItem;
        }

        @Override
        public String toString() {
           StringBuilder builder = new StringBuilder();
           // Prints only the parent's content, not the parent node, because the parent's toString
           // lists its children and would recurse back into this node.
           builder.append("TreeNode{content=").append(this.content).append(", parent=");
           TreeNode<?> parentNode = this.parent;
           String parentText;
           if (parentNode == null) {
              parentText = "null";
           } else {
              parentText = String.valueOf(parentNode != null ? parentNode.content : null);
           }

           builder.append(parentText).append(", childList=");
           ArrayList<TreeNode<?>> childList = this.children;
           String childrenText;
           if (childList == null) {
              childrenText = "null";
           } else {
              // String.valueOf on the list calls each child's toString, so the whole subtree below
              // this node is printed.
              childrenText = String.valueOf(childList);
          }

           return builder.append(childrenText).append(", isExpand=").append(this.expanded).append('}').toString();
        }

        public static final class Companion {
          private Companion() {
          }
       }
}
