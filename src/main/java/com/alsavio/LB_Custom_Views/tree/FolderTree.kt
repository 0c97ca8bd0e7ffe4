/*
 * Turns a list of folders into an expandable tree shown in a RecyclerView, and keeps one folder
 * highlighted as the selection. populate reads any pending deep-link target and has buildNodes
 * create TreeNode objects from the folders. It then attaches a TreeViewAdapter that draws rows
 * with DirectoryNodeBinder and reports clicks to FolderTreeListener. The node's isLoaded flag
 * serves as the selection marker that the binder renders. selectNode moves that flag and restyles
 * the old and new row holders, and clicks and a found deep-link target are passed on through
 * onFolderClicked.
 */
package com.alsavio.LB_Custom_Views.tree

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ItemClickCallback
import app.meeting.Folder
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.tree.core.TreeAdapter
import com.alsavio.LB_Custom_Views.tree.core.TreeNode
import com.alsavio.LB_Custom_Views.tree.core.TreeViewAdapter
import com.alsavio.LB_Custom_Views.tree.rows.DirectoryNodeBinder
import com.alsavio.LB_Custom_Views.tree.rows.DocumentationTreeRow
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.R

/**
 * FolderTree
 * Utility class to create a Folders Tree and attach a callback listener
 */
class FolderTree(context: Context,
                 val onFolderClicked: ItemClickCallback,
                 private val selectFirst: Boolean
) {

    /**
     * The node whose isLoaded flag is currently set; selectNode clears that flag before marking a
     * new node.
     */
    private var selectedNode: TreeNode<*>? = null
    /**
     * Set only when buildNodes meets the deep-link target; populate then reports that node's
     * folder through onFolderClicked.
     */
    private var nodeToClick: TreeNode<*>? = null
    /**
     * The row holder last styled as selected, so it can be restyled plain when another node is
     * chosen.
     */
    private var lastViewHolder: DirectoryNodeBinder.ViewHolder? = null
    /**
     * Only the application context is kept; it serves color, drawable and tablet lookups.
     */
    private var context: Context = context.applicationContext

    // Nested folders are attached as children of the current node; top-level folders are added to [nodes].
    private fun buildNodes(
        nodes: ArrayList<TreeNode<*>>,
        folders: ArrayList<Folder>,
        parentNode: TreeNode<*>?,
        isRoot: Boolean,
        autoExpand: Boolean,
        selectedNid: String?
    ): ArrayList<TreeNode<*>> {
        // At the top level (isRoot false) each folder becomes its own node and is added to nodes.
        // A recursive call passes a non-null parentNode, so each folder takes the else branch and
        // becomes a child of it. Example: A (expanded, with B and C) and D give nodes [A, D], with
        // A's children [B, C].
        var currentNode: TreeNode<*>? = parentNode
        for (folder in folders) {
            // A folder matches the deep-link target by id; a null selectedNid means there is no
            // target.
            val isTarget = selectedNid != null && selectedNid == folder.id
            val node = TreeNode<DocumentationTreeRow>(DocumentationTreeRow(folder))
            if (!isRoot || currentNode == null) {
                currentNode = node
                if (autoExpand || isTarget) {
                    currentNode.expandAll()
                    if (isTarget) {
                        currentNode.isLoaded = true
                        nodeToClick = currentNode
                        selectedNode = currentNode
                    }
                }
            } else {
                if (autoExpand || isTarget) {
                    node.expandAll()
                    if (isTarget) {
                        // For a nested target the parent is expanded as well, so the target's row
                        // can appear.
                        currentNode.expandAll()
                        node.isLoaded = true
                        nodeToClick = node
                        selectedNode = node
                    }
                }
                currentNode.addChild(node)
            }
            // Subfolders are built only for folders flagged isExpanded. The recursion passes
            // autoExpand false, so automatic expansion stays at the top level, while the target
            // check runs at every depth.
            if (folder.isExpanded) {
                buildNodes(nodes, folder.subFolders, node, true, false, selectedNid)
            }
            if (!isRoot) {
                nodes.add(currentNode!!)
            }
        }
        // This fallback applies only when there is no deep-link target. It runs at every recursion
        // level but always picks nodes[0]. It leaves nodeToClick unset, so no click is reported
        // for it.
        if (selectedNid == null && nodes.size > 0 && selectFirst) {
            nodes[0].isLoaded = true
            selectedNode = nodes[0]
        }
        return nodes
    }

    /**
     * Mirrors ViewHolder.showHighlighted. The icon is swapped only for tag "default", which
     * showFolder sets for ordinary folders; the identity check matches because both come from
     * interned string literals.
     */
    private fun applyPrimaryStyle(holder: DirectoryNodeBinder.ViewHolder?) {
        if (holder == null) return
        val primary = ViewUtils.getColorSafe(context, R.color.lbPrimaryColor)
        holder.titleView.setTextColor(primary)
        holder.orangeBandView.setBackgroundColor(primary)
        if (holder.folderImageView.tag === "default") {
            holder.folderImageView.setImageDrawable(ViewUtils.getDrawableCompat(context, R.drawable.documentation))
        }
    }

    private fun applyPlainStyle(holder: DirectoryNodeBinder.ViewHolder?) {
        if (holder == null) return
        val plain = ViewUtils.getColorSafe(context, R.color.black)
        val transparent = ViewUtils.getColorSafe(context, android.R.color.transparent)
        holder.titleView.setTextColor(plain)
        holder.orangeBandView.setBackgroundColor(transparent)
        if (holder.folderImageView.tag === "default") {
            holder.folderImageView.setImageDrawable(ViewUtils.getDrawableCompat(context, R.drawable.folder))
        }
    }

    /**
     * Moves the selection from selectedNode to node by swapping isLoaded flags. It restyles the
     * previous holder plain and the clicked holder highlighted, so the change shows without
     * rebinding.
     */
    fun selectNode(
        node: TreeNode<*>,
        holder: RecyclerView.ViewHolder?,
        vh: RecyclerView.ViewHolder?
    ) {
        selectedNode?.let {
            it.isLoaded = false
            // If no row has been styled yet, the adapter's selected holder stands in for the
            // previous row.
            if (lastViewHolder == null && vh is DirectoryNodeBinder.ViewHolder) {
                lastViewHolder = vh
            }
            lastViewHolder?.showPlain()
        }
        node.isLoaded = true
        selectedNode = node
        // When the holder is of another type, only the flags change; bindViewHolder shows the
        // highlight from isLoaded on the next bind.
        if (holder !is DirectoryNodeBinder.ViewHolder) return
        applyPlainStyle(lastViewHolder)
        lastViewHolder = holder
        applyPrimaryStyle(holder)
    }

    class FolderTreeListener(
        private val isTablet: Boolean,
        private val documents: FolderTree,
        private val manager: TreeViewAdapter
    ) : TreeViewAdapter.NodeListener {

        override fun onNodeToggled(expanded: Boolean, holder: RecyclerView.ViewHolder?) {
            (holder as DirectoryNodeBinder.ViewHolder).run {
                // Matches DirectoryNodeBinder: on tablets chevronEnabled is true, which hides
                // openFolderChevron, so the other chevron is turned. The holder must be a
                // DirectoryNodeBinder.ViewHolder, or the cast throws.
                val chevron = if (isTablet) chevronImageView else openFolderChevron
                val degrees = if (expanded) 180 else -180
                chevron.animate().rotationBy(degrees.toFloat()).start()
            }
        }

        override fun onNodeClicked(node: TreeNode<*>?, holder: RecyclerView.ViewHolder?): Boolean {
            // On tablets a click on a branch also turns its chevron, with the direction taken from
            // the node's current isExpanded.
            if (isTablet && (node == null || !node.isLeaf())) {
                onNodeToggled(node?.isExpanded ?: false, holder)
            }
            (node?.content as? DocumentationTreeRow)?.let {
                documents.onFolderClicked.onItemClicked(it.source)
            }
            // Selection happens after the folder callback, so the new row is highlighted even when
            // no DocumentationTreeRow was found.
            node?.let { documents.selectNode(it, holder, manager.getSelectedHolder()) }
            return false
        }
    }

    fun populate(
        folderTreeArrayList: ArrayList<Folder>,
        rv: RecyclerView,
        autoExpand: Boolean
    ) {
        val isTablet = ViewUtils.isTabletContext(context)
        val selectedNid = when {
            // A target id is used only while DeepLinkHandler reports a pending document.
            !DeepLinkHandler.isPendingDocument() -> null
            else -> DeepLinkHandler.targetId
        }
        // An empty list returns before the RecyclerView is touched, so it keeps whatever adapter
        // it had.
        if (folderTreeArrayList.isEmpty()) return

        val treeNodes = buildNodes(
            nodes = ArrayList(),
            folders = folderTreeArrayList,
            parentNode = null,
            isRoot = false,
            autoExpand = autoExpand,
            selectedNid = selectedNid
        )

        rv.layoutManager = LinearLayoutManager(context)
        val adapter = TreeViewAdapter(
            treeNodes,
            arrayListOf<TreeAdapter<*>>().apply {
                // The tablet flag becomes the binder's chevronEnabled, which matches the chevron
                // choice made in onNodeToggled.
                add(DirectoryNodeBinder(ViewUtils.isTabletContext(context)))
            }
        )
        adapter.setNodeListener(FolderTreeListener(isTablet, this, adapter))
        rv.adapter = adapter

        // Seeds lastViewHolder from the adapter, if it reports a selected holder, so the first
        // click can restyle the row selected during the build.
        adapter.getSelectedHolder()?.let {
            if (it is DirectoryNodeBinder.ViewHolder) {
                lastViewHolder = it
            }
        }
        // Reports the deep-link target's folder straight away, as if the user had clicked it.
        nodeToClick?.let {
            val folder = (it.content as DocumentationTreeRow).source
            onFolderClicked.onItemClicked(folder)
        }
    }
}
