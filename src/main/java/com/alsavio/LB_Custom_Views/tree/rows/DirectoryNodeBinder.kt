/*
 * Binds folder tree rows. Each row is shown either as an ordinary folder or as one of four smart
 * folders, chosen by words in the row's subtitle. bindViewHolder sets the chevrons and picks the
 * row kind, then applies the highlighted or plain style from the node's isLoaded flag. ViewHolder
 * caches the row's views and colors. Its show methods set icon, scale type, title and the image
 * tag; the tag later decides whether highlighting may swap the folder icon. The signature folder
 * also fetches a pending count in the background and shows it in a badge when the reply arrives.
 */
package com.alsavio.LB_Custom_Views.tree.rows

import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.belvenor.WebServiceClient
import app.util.ViewUtils
import com.alsavio.LB_Custom_Views.tree.core.TreeAdapter
import com.alsavio.LB_Custom_Views.tree.core.TreeNode
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * chevronEnabled selects the chevron layout: when true, openFolderChevron is hidden and
 * chevronImageView rests at 0 degrees instead of -90.
 */
class DirectoryNodeBinder(
    private val chevronEnabled: Boolean
) : TreeAdapter<DirectoryNodeBinder.ViewHolder>() {

    class ViewHolder(
        rootView: View,
        chevronEnabled: Boolean
    ) : TreeAdapter.ViewHolder(rootView) {

        val chevronImageView = rootView.findViewById<ImageView>(R.id.chevron_image_view)
        val titleView = rootView.findViewById<TextView>(R.id.folder_title_text_view)
        private val signatureBadge = rootView.findViewById<TextView>(R.id.pending_signature)
        val folderImageView = rootView.findViewById<ImageView>(R.id.folder_image_view)
        /**
         * Read from the inflated layout so showFolder can restore it after a smart folder has
         * switched the image to CENTER.
         */
        private val defaultScaleType = folderImageView.scaleType
        val orangeBandView = rootView.findViewById<View>(R.id.orange_band_view)
        val separatorView = rootView.findViewById<View>(R.id.separator)
        val openFolderChevron = rootView.findViewById<ImageView>(R.id.openFolderChevron)
        private val appContext = titleView.context.applicationContext
        val indentationLayout = rootView.findViewById<LinearLayout>(R.id.identation_linear_layout)
        private val primaryColor = ViewUtils.getColorSafe(titleView.context, R.color.lbPrimaryColor)
        private val defaultTextColor = ViewUtils.getColorSafe(titleView.context, R.color.black)
        private val transparentColor = ViewUtils.getColorSafe(titleView.context, android.R.color.transparent)
        private var highlighted = false

        /**
         * Holders are recycled, so this resets the tag, icon, scale type and badge that a
         * smart-folder row may have left behind. The title is kept, because bindViewHolder has
         * already set it.
         */
        fun showFolder() {
            folderImageView.tag = "default"
            folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.folder))
            folderImageView.scaleType = defaultScaleType
            signatureBadge.visibility = View.GONE
        }

        /**
         * Smart-folder rows use tag "smartfolder", so showPlain and showHighlighted leave their
         * icon alone. Their title from the folder is replaced by a string resource.
         */
        fun showFavorite() {
            folderImageView.tag = "smartfolder"
            folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.documentation_favorite))
            folderImageView.scaleType = ImageView.ScaleType.CENTER
            titleView.setText(R.string.DOCUMENTATION_FAVORITE)
            signatureBadge.visibility = View.GONE
        }

        /**
         * Along with showHighlighted, this changes only colors and the default folder icon, so the
         * row kind chosen before it stays in place.
         */
        fun showPlain() {
            highlighted = false
            titleView.setTextColor(defaultTextColor)
            if (folderImageView.tag === "default") {
                folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.folder))
            }
            orangeBandView.setBackgroundColor(transparentColor)
        }

        fun showRecent() {
            folderImageView.tag = "smartfolder"
            folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.documentation_recent))
            folderImageView.scaleType = ImageView.ScaleType.CENTER
            titleView.setText(R.string.DOCUMENTATION_RECENT)
            signatureBadge.visibility = View.GONE
        }

        fun showHighlighted() {
            highlighted = true
            titleView.setTextColor(primaryColor)
            if (folderImageView.tag === "default") {
                folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.documentation))
            }
            orangeBandView.setBackgroundColor(primaryColor)
        }

        /**
         * The separator is shown only here, and bindViewHolder hides it on every bind. Its
         * visibility therefore also tells onPostExecute whether this holder still shows a
         * signature row.
         */
        fun showSignature() {
            folderImageView.tag = "smartfolder"
            folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.documentation_signature))
            folderImageView.scaleType = ImageView.ScaleType.CENTER
            titleView.setText(R.string.DOCUMENTATION_SIGNATURE)
            separatorView.visibility = View.VISIBLE

            val lbApplication = LBApplication.getApplication(appContext)
            // The count is fetched unless the application reports offline mode; if no application
            // is found, the request still runs.
            if (lbApplication != null && !lbApplication.isOnlineMode) return

            object : ContextTask(appContext) {
                override fun doInBackground(vararg params: Any?): Any? {
                    super.doInBackground(params)
                    ViewUtils.logEvent("AddingAsyncTask", "mMessageReceiver")
                    // If the context or application is null, the string template puts the text
                    // "null" into group_id.
                    val response = WebServiceClient.getInstance().callApi(
                        WebServiceClient.HttpVerb.Get,
                        "api/app_service/signature_pending_document?group_id=${
                            context?.let { LBApplication.getApplication(it) }?.groupModel?.nid
                        }",
                        null,
                        false,
                        false
                    ) ?: return false
                    // Yields the body text only for HTTP 200; a missing response or any other
                    // status yields false.
                    return if (response.code == HttpURLConnection.HTTP_OK) ViewUtils.responseToString(response) else false
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    // Drops the result when the holder has since been rebound to a row that is not
                    // a signature folder. A false result is not null, so it reaches the parser,
                    // which throws JSONException, and that is logged.
                    if (result == null || separatorView.visibility != View.VISIBLE) return
                    try {
                        val data = JSONObject(result.toString()).getJSONObject("data")
                        // getString turns a numeric length into text, e.g. {"data":{"length":3}}
                        // shows "3". A length of 0 hides the badge.
                        val count = data.getString("length") ?: "0"
                        if (count != "0") {
                            signatureBadge.visibility = View.VISIBLE
                            signatureBadge.text = count
                        } else {
                            signatureBadge.visibility = View.GONE
                        }
                    } catch (e: JSONException) {
                        ViewUtils.logException(e)
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        fun showUnread() {
            folderImageView.tag = "smartfolder"
            folderImageView.setImageDrawable(appContext.getDrawable(R.drawable.documentation_file_read))
            folderImageView.scaleType = ImageView.ScaleType.CENTER
            titleView.setText(R.string.DOCUMENTATION_UNREAD)
            signatureBadge.visibility = View.GONE
        }
    }

    override fun getLayoutId() = R.layout.documentation_tree_row_content

    override fun bindViewHolder(holder: ViewHolder, position: Int, node: TreeNode<*>?) {
        // Worked values: an expanded node gets 180 degrees; a collapsed one gets 0 with
        // chevronEnabled and -90 without it.
        val chevronRotation = if (!chevronEnabled) -90 else 0
        holder.chevronImageView.setImageResource(R.drawable.chevrons_down)
        holder.chevronImageView.rotation = if (node != null && node.isExpanded) 180f else chevronRotation.toFloat()

        (node?.content as DocumentationTreeRow).run {
            holder.titleView.text = title
            // Hidden on every bind, so only showSignature can make it visible again.
            holder.separatorView.visibility = View.GONE
            // Leaves keep their chevron INVISIBLE, not GONE, so their title lines up with branch
            // rows. With chevronEnabled, openFolderChevron is GONE in both cases.
            if (node!!.isLeaf()) {
                holder.chevronImageView.visibility = View.INVISIBLE
                holder.openFolderChevron.visibility = if (chevronEnabled) View.GONE else View.INVISIBLE
            } else {
                holder.chevronImageView.visibility = View.VISIBLE
                holder.openFolderChevron.visibility = if (chevronEnabled) View.GONE else View.VISIBLE
            }
            when {
                subtitle.contains("favorite") -> holder.showFavorite()
                subtitle.contains("signature") -> holder.showSignature()
                subtitle.contains("unread") -> holder.showUnread()
                subtitle.contains("recent") -> holder.showRecent()
                else -> holder.showFolder()
            }
            // isLoaded is the selection flag set by FolderTree, so a recycled holder shows the
            // highlight of the node it is now bound to.
            if (node.isLoaded) {
                holder.showHighlighted()
            } else {
                holder.showPlain()
            }
        }
    }

    override fun createViewHolder(itemView: View) = ViewHolder(itemView, chevronEnabled)
}
