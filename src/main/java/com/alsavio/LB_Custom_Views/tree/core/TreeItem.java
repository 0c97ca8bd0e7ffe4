/*
 * Contract for tree row content: each item names its row layout resource.
 */
package com.alsavio.LB_Custom_Views.tree.core;

public interface TreeItem {

    int getLayoutId();

}
