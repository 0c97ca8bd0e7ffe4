/*
 * Turns content records into announcement nodes, reading them from a JSON array string or from
 * LocalNode records, and finds a node by id. Each announcement wraps a ContentNode: it copies the
 * ContentNode's fields, defaulting nulls, and fixes the type to "announcement". For LocalNode
 * input, the node is built first and then filled in from the record's complete JSON and its
 * comments JSON.
 */
package app.node

import android.content.Context
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Null fields of the wrapped node become "" (or false for isNew), so the superclass never receives
 * null for them; content and lifetime pass through as they are.
 */
class AnnouncementNode(context: Context, textBasedNode: ContentNode) : ContentNode(
    context,
    textBasedNode.nodeId ?: "",
    textBasedNode.title ?: "",
    textBasedNode.changed ?: "",
    textBasedNode.isNew ?: false,
    textBasedNode.author ?: "",
    textBasedNode.content,
    "announcement",
    textBasedNode.lifetime) {

    /**
     * commentCount is not a superclass constructor argument, so it is copied here after
     * construction.
     */
    init { commentCount = textBasedNode.commentCount }

    companion object {

        /**
         * Order matters: the wrapper is built from the LocalNode first, then applyJson and
         * parseFiles fill it in; a null commentsJson is passed as "".
         */
        private fun createNode(context: Context, iNode: LocalNode): AnnouncementNode {

            val node = ContentNode(iNode, "")
            val returnNode = AnnouncementNode(context, node)

            returnNode.applyJson(iNode.completeJson)
            returnNode.parseFiles(iNode.commentsJson ?: "")

            return returnNode
        }

        /**
         * Null input gives an empty list, and non-object elements are skipped, so [{…}, 5, {…}]
         * yields two nodes. A JSONException returns the nodes built so far.
         */
        fun parseList(context: Context, json: String?): ArrayList<AnnouncementNode> {

            val retList = ArrayList<AnnouncementNode>()

            if (json == null)
                return retList

            try {

                val array = JSONArray(json)

                for (i in 0 until array.length()) {

                    val item = array.get(i)

                    if (item !is JSONObject) {
                        continue
                    }

                    retList.add(AnnouncementNode(context, ContentNode(context, item, "", "announcement")))
                }

            } catch (e: JSONException) {
                return retList
            }

            return retList
        }

        /**
         * Builds one node per LocalNode, keeping input order; a null list gives an empty list.
         */
        fun createList(context: Context, iNodes: ArrayList<LocalNode>?): ArrayList<AnnouncementNode> {

            if (iNodes == null)
                return ArrayList()

            val retList = ArrayList<AnnouncementNode>()

            for (node in iNodes) {
                retList.add(createNode(context, node))
            }

            return retList
        }

        /**
         * Returns the first node whose nodeId matches through ViewUtils.equalsIgnoreCase, or null
         * when the list fails ViewUtils.isNotEmpty or nothing matches.
         */
        fun findNodeById(nodeArrayList: ArrayList<AnnouncementNode>, nidToSearch: String): AnnouncementNode? {
            if (!ViewUtils.isNotEmpty(nodeArrayList))
                return null

            for (node in nodeArrayList) {
                val nid = node.nodeId

                if (ViewUtils.equalsIgnoreCase(nid, nidToSearch)) {
                    return node
                }
            }

            return null
        }

    }

}
