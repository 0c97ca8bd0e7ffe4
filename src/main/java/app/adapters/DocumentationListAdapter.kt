/*
 * Binds MeetingFile entries to document rows showing title, date, size, type icon, a vote icon and
 * a Circle_Fill sync indicator. Each bind registers the row's Circle_Fill in the adapter's own
 * list and in the DocumentSyncManager's circleFills map, keyed by file id, so the sync side can
 * reach the view for a file. applyGroupIdToFills later resets every fill registered this way. In
 * offline mode, rows whose file is not stored locally are dimmed. The fill's final visibility
 * comes from its computed display state, overridden by its fully-synced flag.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alsavio.LB_Custom_Views.Circle_Fill
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.R

import app.belvenor.DocumentSyncManager
import app.database.LBSQLiteManager
import app.meeting.MeetingFile
import app.session.LocalStorageManager
import app.util.DateUtils
import app.util.MeetingViewUtils
import app.util.ViewHelper
import app.util.ViewUtils

class DocumentationListAdapter(
    context: Context,
    private val documentFiles: ArrayList<MeetingFile>,
    private val connectionMode: CountryContacts.ConnectionMode,
    private val groupId: String,
    private val contentDownloader: DocumentSyncManager,
    private val phoneLayout: Boolean
) : ArrayAdapter<MeetingFile>(context, R.layout.documentation_list_view_row, documentFiles) {

    /**
     * Appended to on every getView call, including for recycled rows, so one fill can be listed
     * more than once and is then reset once per entry.
     */
    private val circleFills: ArrayList<Circle_Fill> = ArrayList()

    class DocumentationViewHolder {
        private var circleFill: Circle_Fill? = null
        private var documentDate: TextView? = null
        private var documentName: TextView? = null
        private var newDot: View? = null
        private var documentSize: TextView? = null
        private var documentTypeImage: ImageView? = null
        private var voteIconLayout: LinearLayout? = null
        private var voteImage: ImageView? = null


        fun getCircleFill(): Circle_Fill? = circleFill
        fun getDocumentDate(): TextView? = documentDate
        fun getDocumentName(): TextView? = documentName
        fun getNewDot(): View? = newDot
        fun getDocumentSize(): TextView? = documentSize
        fun getDocumentTypeImage(): ImageView? = documentTypeImage
        fun getVoteImage(): ImageView?       = voteImage
        fun getVoteIconLayout(): LinearLayout? = voteIconLayout

        fun setCircleFill(circleFill: Circle_Fill?) {
            this.circleFill = circleFill
        }

        fun setDocumentDate(documentDate: TextView?) {
            this.documentDate = documentDate
        }

        fun setDocumentName(documentName: TextView?) {
            this.documentName = documentName
        }

        fun setNewDot(newDot: View?) {
            this.newDot = newDot
        }

        fun setDocumentSize(documentSize: TextView?) {
            this.documentSize = documentSize
        }

        fun setDocumentTypeImage(documentTypeImage: ImageView?) {
            this.documentTypeImage = documentTypeImage
        }

        fun setVoteImage(voteImage: ImageView?) {
            this.voteImage = voteImage
        }

        fun setVoteIconLayout(voteIconLayout: LinearLayout?) {
            this.voteIconLayout = voteIconLayout
        }
    }

    /**
     * Resets the progress of each fill registered so far with the given group id.
     */
    fun applyGroupIdToFills(groupId: String) {
        for (circleFill in circleFills) {
            circleFill.resetProgress(groupId)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: DocumentationViewHolder

        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The phone or tablet row layout is chosen only when a row is inflated. Recycled rows
            // keep the layout they were created with.
            val layout = if (phoneLayout) R.layout.documentation_list_view_row_phone else R.layout.documentation_list_view_row
            view = inflater.inflate(layout, parent, false)
            holder = DocumentationViewHolder().apply {
                setDocumentTypeImage(view!!.findViewById(R.id.documentation_document_type_image_view))
                setVoteIconLayout(view.findViewById(R.id.vote_icon_linear_layout))
                setVoteImage(view.findViewById(R.id.vote_image_view))
                setDocumentName(view.findViewById(R.id.documentation_document_name))
                setDocumentSize(view.findViewById(R.id.documentation_document_size))
                setDocumentDate(view.findViewById(R.id.documentation_document_date))
                setNewDot(view.findViewById(R.id.documentation_document_new_dot))
                setCircleFill(view.findViewById(R.id.circle_fill))
            }
            view.tag = holder
        } else {
            holder = view.tag as DocumentationViewHolder
        }

        val documentFile = documentFiles[position]
        // The fill's tag holds the document it currently shows, so the fill can be matched back to
        // its file.
        holder.getCircleFill()?.setTag(documentFile)
        // The !! throws if the inflated layout has no circle_fill view.
        circleFills.add(holder.getCircleFill() !!)

        holder.getCircleFill()?.let {
            // A file with no id is keyed under the empty string, so files without ids share one
            // entry and the last one bound wins.
            contentDownloader.circleFills.put(documentFile.getFileId() ?: "", it)
        }

        holder.getDocumentName()?.setText(documentFile.getTitle())

        val date = documentFile.getDate()
        // A null date leaves formattedDate null, which clears any date left in a recycled row.
        val formattedDate = date?.let { DateUtils.formatUnixTime(context, it) }
        holder.getDocumentDate()?.text = formattedDate

        val voteNid = documentFile.getVoteNid()
        // The vote icon is set up only when the file has a vote nid and the context is a
        // FragmentActivity. A null or empty vote nid hides the icon.
        if (!voteNid.isNullOrEmpty()) {
            if (context is FragmentActivity) {
                holder.getVoteIconLayout()?.visibility = View.VISIBLE
                holder.getVoteIconLayout()?.let {
                    MeetingViewUtils.setupVoteIcon(
                        (context as FragmentActivity),
                        it,
                        holder.getVoteImage(),
                        documentFile.getDownloadTask()
                    )
                }
            }
        } else {
            holder.getVoteIconLayout()?.visibility = View.GONE
        }

        val previewUrl = documentFile.getPreviewUrl()
        // The name's selected state and the new-dot view are decided from the file's preview URL.
        ViewHelper.setSelectedState(holder.getDocumentName(), previewUrl, holder.getNewDot())

        val size = documentFile.getSize()
        holder.getDocumentSize()?.text = size

        val mimeType = documentFile.getMimeType()
        holder.getDocumentTypeImage()?.let { ViewHelper.setDocumentIcon(it, mimeType, false) }


        // Offline: rows whose file is not stored locally are shown disabled
        if (connectionMode === CountryContacts.ConnectionMode.ModeOffline) {
            holder.getCircleFill()?.visibility = View.INVISIBLE

            val fileExists = LocalStorageManager
                .fileExistsInFilesDir(context, documentFile.getFileId())

            // The second argument is true only when the local-file check returns false.
            ViewUtils.setEnabledAndDimmed(view, fileExists == false)
        }

        // The display state is derived from the file, the database manager and the adapter's group
        // id. It is null only when the row has no fill view.
        val displayFillState = holder.getCircleFill()?.getDisplayState(
            context,
            documentFile,
            LBSQLiteManager.getManager(context),
            groupId,
            ""
        )

        when (displayFillState) {
            Circle_Fill.FillState.Dashed -> {
                ViewUtils.setVisibleOrGone(holder.getCircleFill(), true)
                holder.getCircleFill()?.applyDashedBackground()
            }


            Circle_Fill.FillState.Circle -> {
                ViewUtils.setVisibleOrGone(holder.getCircleFill(), true)
                holder.getCircleFill()?.setupView()
            }


            Circle_Fill.FillState.Invisible -> ViewUtils.setViewVisibility(holder.getCircleFill(), View.INVISIBLE)

            null -> {}
        }

        // A fully synced document hides its fill whatever state was chosen above.
        if (holder.getCircleFill()?.document_has_been_fully_synced == true) {
            ViewUtils.setVisibleOrGone(holder.getCircleFill(), false)
        }

        return view
    }
}
