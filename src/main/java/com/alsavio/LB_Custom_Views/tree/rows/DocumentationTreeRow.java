/*
 * Tree row content built from a Folder: the title is the folder name, the subtitle its id, the
 * Folder is kept as source, and every row uses the documentation row layout.
 */
package com.alsavio.LB_Custom_Views.tree.rows;

import com.alsavio.LB_Custom_Views.tree.core.TreeItem;
import com.alsavio.R;

import app.meeting.Folder;

public class DocumentationTreeRow implements TreeItem {
    public String title;
    public String subtitle;
    public Folder source;

    public DocumentationTreeRow(Folder folder) {
        this.title = folder.getName();
        this.subtitle = folder.getId();
        this.source = folder;
    }

    @Override
    public int getLayoutId() {
        return R.layout.documentation_tree_row_content;
    }
}
