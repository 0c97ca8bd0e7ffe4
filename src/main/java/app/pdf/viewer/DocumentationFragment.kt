/*
 * Shows a documentation folder tree, the file list of the selected folder and the offline-sync
 * controls inside the host LB_Activity_Tabs. The inflated layout is stored on that activity, and
 * later onCreateView calls return it, so the view fields stay bound to the first inflation.
 * loadFolderTree parses JSON into folderTree and renders it through FolderTree. Picking a folder
 * (onItemClicked) passes the group nid and folder id to the activity's onFolderClicked, and
 * setFolderDocumentsListView builds the list from GlobalState.instance.items. Search text is
 * filtered on copies of folderTree after a 2-second delay on a shared Handler, while
 * updateSyncState picks the sync UI from the last sync value, the group's canSync flag and online
 * mode.
 */
package app.pdf.viewer

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.CustomSearchView
import com.alsavio.LB_Custom_Views.CustomSearchView.SearchLayoutCallbacks
import com.alsavio.LB_Custom_Views.StatusBar
import com.alsavio.LB_Custom_Views.tree.FolderTree
import com.alsavio.LB_Notifications.DeepLinkHandler
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.LogEvent
import com.alsavio.LB_Objects.MeetingHolder
import com.alsavio.LB_Objects.CountryContacts
import com.alsavio.LB_Objects.ViewerState
import com.alsavio.R
import app.resources.ViewIds
import app.adapters.DocumentationListAdapter
import app.callbacks.ItemClickCallback
import app.dialogs.DeleteDocumentationDialog
import app.meeting.FileDocument
import app.meeting.Folder
import app.meeting.GroupInfo
import app.meeting.MeetingFile
import app.session.LocalDocumentManager
import app.session.OfflineDocumentationStore
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import app.util.DateUtils
import app.util.ViewUtils
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException

class DocumentationFragment : TabsFragment(),
    ItemClickCallback, SearchLayoutCallbacks {

    /**
     * Prefix for the LogEvent messages this fragment adds through LBApplication.addLog.
     */
    private val TAG: String = "Documentation_Fragment"
    /**
     * Set by onQueryText; searchQuery holds the latest non-null text and is the string the delayed
     * filter task matches against.
     */
    private var filtering: Boolean = false
    private var searchQuery: String = ""
    private var folderTreeView: RecyclerView? = null
    /**
     * Replaced wholesale by each loadFolderTree parse; search never edits it but works on copies
     * made by copyFolders.
     */
    var folderTree: ArrayList<Folder> = ArrayList()
        private set
    /**
     * filteredFolders is the last filter result, rendered with isFiltered true; allFolders is the
     * snapshot of folderTree taken when the query arrived.
     */
    private var filteredFolders: ArrayList<Folder> = ArrayList()
    private var allFolders: ArrayList<Folder>? = null
    private var folderTitleView: TextView? = null
    private var emptyMessageView: TextView? = null
    private var listView: ListView? = null
    private var tableLayout: TableLayout? = null
    var progressBar: ProgressBar? = null
        private set
    var treeProgressBar: ProgressBar? = null
        private set
    /**
     * Folder id and folder of the last tree selection, reused by handleTreeRowClick and by the
     * one-time reload in onResume.
     */
    private var currentFolderId: String? = null
    private var selectedRow: MeetingHolder? = null
    private var selectedFolder: Folder? = null
    var fileAdapter: DocumentationListAdapter? = null
        private set
    private var showFilesLayout: LinearLayout? = null
    /**
     * Created lazily by getDocumentationManager and reused afterwards.
     */
    private var documentationManager: OfflineDocumentationStore? = null
    private var offlineSwitch: SwitchCompat? = null
    var statusBar: StatusBar? = null
        private set
    private var syncTextView: TextView? = null
    /**
     * The most recent Runnable built by onQueryText; postFilterTask and cancelFilterTask act only
     * on this reference.
     */
    private var pendingFilterTask: Runnable? = null
    private var progressLayout: LinearLayout? = null
    var reSyncImageView: ImageView? = null
        private set
    /**
     * Kept as one instance so the same listener can be passed with the switch to
     * ViewUtils.setSwitchCheckedSilently and DeleteDocumentationDialog.
     */
    private val offlineSwitchListener: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onOfflineSyncToggled(
                isChecked
            )
        }
    private val treeRowClickListener = View.OnClickListener { view -> handleTreeRowClick(view) }
    private val fileClickListener =
        AdapterView.OnItemClickListener { parent, v, position, id ->
            val fileItem = parent.adapter.getItem(position) as MeetingFile
            onFileSelected(fileItem)
        }

    private val onRefreshFolderDocuments =
        View.OnClickListener { view: View -> refreshDocumentationList(view) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the activity already holds a layout, it is returned as is, so none of the lookups
        // below run again and the fields keep the views of the first inflation.
        val existingView: View? = getDocumentationView(getActivity())
        if (existingView != null) {
            return existingView
        }

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val documentationLayout = inflater.inflate(
            R.layout.documentation_fragment,
            container,
            false
        )

        emptyMessageView =
            documentationLayout.findViewById<View>(R.id.empty_documentation_list_view_text_view) as TextView
        listView =
            documentationLayout.findViewById<View>(R.id.documentation_right_list_view) as ListView
        progressBar =
            documentationLayout.findViewById<View>(R.id.documentation_progress_bar) as ProgressBar
        treeProgressBar =
            documentationLayout.findViewById<View>(R.id.document_tree_progress_bar) as ProgressBar
        folderTitleView = documentationLayout.findViewById<View>(R.id.folder_title_text_view) as TextView
        showFilesLayout =
            documentationLayout.findViewById<View>(R.id.show_files_linear_layout) as LinearLayout
        this.folderTreeView = documentationLayout.findViewById(R.id.folderTreeRecyclerView)
        this.reSyncImageView =
            documentationLayout.findViewById<View>(R.id.reSyncDocumentationImageView) as ImageView
        this.reSyncImageView?.setOnClickListener(onRefreshFolderDocuments)
        this.progressLayout =
            documentationLayout.findViewById<View>(R.id.documentationProgressLinearLayout) as LinearLayout
        var application: LBApplication? = null
        if (getActivity() != null) application = LBApplication.getApplication(getActivity()!!)
        if (application != null) application.addLog(LogEvent(TAG + " " + "onCreateView"))

        offlineSwitch =
            documentationLayout.findViewById<View>(R.id.sync_documentation_offline_switch) as SwitchCompat
        offlineSwitch?.setOnCheckedChangeListener(offlineSwitchListener)
        syncTextView =
            documentationLayout.findViewById<View>(R.id.sync_documentation_offline_text_view) as TextView

        setPanelView(documentationLayout.findViewById<View>(R.id.documentationRoot) as ViewGroup?)


        // Stores the layout on the activity so the next onCreateView call takes the early return
        // above.
        attachDocumentationView(getActivity(), documentationLayout)


        // Needs syncTextView, offlineSwitch and progressLayout, so it runs only after those
        // lookups.
        this.updateSyncState()


        // Bind the status bar
        statusBar = documentationLayout.findViewById<View>(R.id.statusBar) as StatusBar
        ViewerState.instance.attachStatusBar(statusBar)

        return documentationLayout
    }

    /**
     * Casting assumes the host is LB_Activity_Tabs; any other activity throws ClassCastException
     * here.
     */
    private fun getDocumentationView(activity: Activity?): View? {
        val tabsActivity: LB_Activity_Tabs = activity as LB_Activity_Tabs
        if ((tabsActivity.documentationViewLayout != null)) return tabsActivity.documentationViewLayout
        return null
    }

    /**
     * Reacts to the user flipping the sync switch. Turning it on starts a sync, unless the app is
     * offline; turning it off opens DeleteDocumentationDialog, which receives the switch and its
     * listener.
     */
    private fun onOfflineSyncToggled(isChecked: Boolean) {
        if (this.getActivity() !is LB_Activity_Tabs) return
        val tabsActivity = this.getActivity() as LB_Activity_Tabs?

        if (isChecked) {
            // If offline switch is checked, refresh the documents
            // If the device is offline, do not check the toggle switch
            val isOffline =
                this.getActivity()?.let { LBApplication.getApplication(it) }?.isOnlineMode == false
            // Turns the switch back off through the silent helper, so the switch cannot be left on
            // while offline.
            if (isOffline) {
                offlineSwitch?.let {
                    ViewUtils.setSwitchCheckedSilently(
                        it,
                        false,
                        this.offlineSwitchListener
                    )
                }
                return
            }
            if ((tabsActivity != null) && (tabsActivity.adapter.fileAdapter != null)) {
                // Stamps the current group nid (or an empty string when there is none) onto the
                // activity's file adapter before the refresh.
                tabsActivity.adapter.fileAdapter?.applyGroupIdToFills(
                    this.getActivity()?.let { LBApplication.getApplication(it) }?.groupModel?.nid ?: ""
                )
            }
            // The sync label shows the moment the switch was turned on, formatted for the
            // activity.
            val today: String = DateUtils.formatDateTime(requireActivity(), Date())
            ViewUtils.setTextSafe(
                this.syncTextView,
                today
            )
            ViewUtils.setVisibleOrGone(this.reSyncImageView, true)
            tabsActivity?.refreshCurrentMeeting()
        } else {

            // The SYNC_OFFLINE label is set only when online; offline, the label keeps its current
            // text.
            val isOnline =
                this.getActivity()?.let { LBApplication.getApplication(it) }?.isOnlineMode == true

            if (isOnline) {
                ViewUtils.setTextSafe(
                    this.syncTextView,
                    getResources().getString(R.string.SYNC_OFFLINE)
                )
            }

            val switch = offlineSwitch
            if (switch != null && tabsActivity != null) {
                val deleteDocumentationDialog = DeleteDocumentationDialog(
                    requireActivity(),
                    tabsActivity,
                    switch,
                    this.offlineSwitchListener
                )
                // Made non-cancelable, so the dialog can be dismissed only through its own
                // actions.
                deleteDocumentationDialog.setCancelable(false)
                deleteDocumentationDialog.show()
            }
        }
    }

    /**
     * Handles clicks on tree rows tagged with a MeetingHolder. The title and folder id come from
     * selectedFolder, which onItemClicked sets, and both go to the activity's onFolderClicked.
     */
    private fun handleTreeRowClick(view: View?) {
        var application: LBApplication? = null
        if (this.activity != null) application = LBApplication.getApplication(this.activity!!)
        if (application != null) application.addLog(
            LogEvent(
                TAG + " " + "onDocumentTreeRowClickListenerMethod"
            )
        )
        if (view!!.getTag() is MeetingHolder) {
            this.selectedRow = view.getTag() as MeetingHolder
            // Set title to the selected folder
            ViewUtils.setTextSafe(this.folderTitleView, selectedFolder?.name)

            // Populate documents list view based on selected folder ID
            this.currentFolderId = this.selectedFolder?.id
            val tabsActivity = this.getActivity() as LB_Activity_Tabs
            // The group nid is converted with toInt, so onFolderClicked receives the group id as a
            // number.
            tabsActivity.onFolderClicked(
                (this.getActivity()?.let { LBApplication.getApplication(it) }?.groupModel?.nid ?: "").toInt(),
                currentFolderId ?: "", this.selectedFolder
            )
        }
    }

    /**
     * Asks the activity's group state to refresh the documentation of the current group with the
     * shared OfflineDocumentationStore, then reloads the current meeting.
     */
    private fun refreshDocumentationList(view: View?) {
        if (this.getActivity() is LB_Activity_Tabs) {
            val tabsActivity = this.getActivity() as LB_Activity_Tabs
            tabsActivity.groupState?.refreshDocumentation(
                currentGroup?.nid,
                getDocumentationManager()
            )

            tabsActivity.refreshCurrentMeeting()
        }
    }

    /**
     * Entry point for new tree data. It refreshes the sync controls, shows any pending
     * sync-complete dialog, parses the JSON, toggles the empty state and renders the tree. A
     * JSONException is printed and leaves folderTree unchanged, but the deep-link check at the end
     * still runs.
     */
    fun loadFolderTree(folder_tree_json_array: JSONArray) {
        var application: LBApplication? = null
        if (this.activity != null) application = LBApplication.getApplication(this.activity!!)
        if (application != null) application.addLog(
            LogEvent(
                TAG + " " + "updateDocumentationFolderTree"
            )
        )

        updateSyncState()

        // Show the sync completed message once, then forget the completed sync.
        removeCompletedSync(currentGroup?.nid)

        try {
            // Parses into a fresh list that replaces the previous tree; the 0 and null arguments
            // are passed as shown.
            this.folderTree = OfflineDocumentationStore.parseFolderTree(
                folder_tree_json_array,
                ArrayList(),
                0,
                null
            )
            // An empty tree shows the empty-document text, hides search and the status bar, and
            // returns before scrollToNotifiedFolder. A non-empty tree reverses all three.
            if (this.folderTree.isEmpty()) {
                (view?.findViewById<View>(ViewIds.emptyFileDocumentTextView) as TextView)
                    .setVisibility(View.VISIBLE)
                (view?.findViewById<View>(ViewIds.searchDocumentationView) as CustomSearchView)
                    .setVisibility(View.GONE)
                (view?.findViewById<View>(ViewIds.statusBarLayout) as RelativeLayout)
                    .setVisibility(View.GONE)
                return
            } else {
                (view?.findViewById<View>(ViewIds.emptyFileDocumentTextView) as TextView)
                    .setVisibility(View.GONE)
                (view?.findViewById<View>(ViewIds.searchDocumentationView) as CustomSearchView)
                    .setVisibility(View.VISIBLE)
                (view?.findViewById<View>(ViewIds.statusBarLayout) as RelativeLayout)
                    .setVisibility(View.VISIBLE)
            }

            var application2: LBApplication? = null
            if (this.activity != null) application2 = LBApplication.getApplication(this.activity!!)
            if (application2 != null) application2.addLog(
                LogEvent("Will Create Folder Tree")
            )
            // isFiltered is false here, unlike the search path, which renders with true.
            updateFolderTree(this.folderTree, false)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        scrollToNotifiedFolder()
    }

    /**
     * A new FolderTree is built on every call with this fragment as its click callback. Nothing is
     * drawn when the fragment has no context or the RecyclerView was never found.
     */
    private fun updateFolderTree(folders: ArrayList<Folder>, isFiltered: Boolean) {
        val isTabletFragmentActivity =
            ViewUtils.isTabletFragmentActivity(this.getActivity())
        val ft: FolderTree? =
            this.context?.let {
                FolderTree(
                    it,
                    this, isTabletFragmentActivity
                )
            }

        val treeView = this.folderTreeView
        if (treeView != null && ft != null) {
            ft.populate(folders, treeView, isFiltered)
        }
    }

    /**
     * Read fresh on every access from the application's groupModel; it is null while the fragment
     * is detached from its activity.
     */
    private val currentGroup: GroupInfo?
        get() {
            var application: LBApplication? = null
            if (this.getActivity() != null) application =
                LBApplication.getApplication(this.getActivity()!!)
            return if ((application == null)) null else application.groupModel
        }

    /**
     * Shows either the files layout or the empty message, never both, and always writes the
     * NO_FILE_PLACEHOLDER text.
     */
    private fun setEmptyStateVisible(isEmpty: Boolean) {
        ViewUtils.setVisibleOrGone(this.showFilesLayout, !isEmpty)
        ViewUtils.setVisibleOrGone(this.emptyMessageView, isEmpty)
        ViewUtils.setTextSafe(
            this.emptyMessageView,
            getResources().getString(R.string.NO_FILE_PLACEHOLDER)
        )
    }

    /**
     * Called by FolderTree when a folder is picked. It records the folder, updates the title, asks
     * the activity to load that folder's documents, then expands the panel.
     */
    override fun onItemClicked(folder: Folder) {
        var application: LBApplication? = null
        if (this.activity != null) application = LBApplication.getApplication(this.activity!!)
        if (application != null) application.addLog(
            LogEvent(
                TAG + " " + "onDocumentTreeRowClickListenerMethod"
            )
        )
        this.selectedFolder = folder
        // Set title to the selected folder
        ViewUtils.setTextSafe(this.folderTitleView, folder.name)

        // Populate documents list view based on selected folder ID
        this.currentFolderId = folder.id
        val tabsActivity = this.getActivity() as LB_Activity_Tabs
        tabsActivity.onFolderClicked(
            (this.context?.let { LBApplication.getApplication(it)?.groupModel?.nid } ?: "").toInt(),
            currentFolderId ?: "", folder
        )

        expandPanel()
    }

    /**
     * If the application's userTracker.syncTypes has an entry for groupId, this shows the
     * sync-complete dialog and then removes that entry, so each finished sync is announced once.
     * requireActivity throws when the fragment is detached.
     */
    fun removeCompletedSync(groupId: String?) {
        val activity = this.requireActivity()
        val application: LBApplication? = LBApplication.getApplication(activity)

        val completedSyncs = application?.userTracker?.syncTypes

        if ((completedSyncs != null && completedSyncs.containsKey(groupId))) {
            ViewUtils.showInfoDialog(
                activity,
                getResources().getString(R.string.DOCUMENTATION),
                getResources().getString(R.string.SYNC_DOCUMENTATION_COMPLETE)
            )
            val syncs = LBApplication.getApplication(activity)?.userTracker?.syncTypes
            if (syncs != null) {
                (syncs as MutableMap<String?, *>).remove(groupId)
            }
        }
    }

    /**
     * Reloads the selected folder at most once per request: the GlobalState ready flag is cleared
     * before the reload, so later resumes skip it until it is set again.
     */
    override fun onResume() {
        super.onResume()

        // Reload the selected folder once when requested
        if (this.getActivity() is LB_Activity_Tabs) {
            val state = GlobalState.instance
            if (state.isReady()) {
                state.setReady(false)
                (this.getActivity() as LB_Activity_Tabs).onFolderClicked(
                    (this.getActivity()?.let { LBApplication.getApplication(it) }?.groupModel?.nid ?: "").toInt(),
                    currentFolderId ?: "", selectedFolder
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ensure status bar is bound to ViewerState
        ViewerState.instance.attachStatusBar(statusBar)

        // Without a current group there is no sync record to read, so the switch, re-sync icon and
        // search callback are left untouched.
        if (currentGroup == null) return

        // A stored last-sync value other than 0f means the group has been synced; the switch is
        // set silently to match.
        val lastSync = getDocumentationManager().getLastSync(
            currentGroup?.nid ?: ""
        )
        offlineSwitch?.let {
            ViewUtils.setSwitchCheckedSilently(
                it,
                lastSync != 0f,
                offlineSwitchListener
            )
        }

        updateReSyncVisibility()

        val customSearchView =
            this.view?.findViewById<View>(ViewIds.searchDocumentationView) as CustomSearchView
        // Routes the search view's text changes to onQueryText.
        customSearchView.setCallback(this)
    }

    /**
     * Only runs while DeepLinkHandler reports a pending document.
     */
    private fun scrollToNotifiedFolder() {
        if (DeepLinkHandler.isPendingDocument()) {
            findNotifiedRowIndex(this.tableLayout)
        }
    }

    /**
     * Searches through the tree for the row that matches the pending notification target ID
     *
     * @param tree table whose rows are searched
     * @return Index or 0 if not found
     */
    private fun findNotifiedRowIndex(tree: TableLayout?): Int {
        // The do-while body is reached only when there is at least one child. Rows without a
        // MeetingHolder tag are skipped, and ids are compared case-insensitively. Example: for
        // rows [header, folder A, folder B] with a target id matching B, the loop returns 2.
        if (tree != null) {
            // Compare the folder ID of each row with the notification target ID
            val childCount = tree.getChildCount()
            var index = 0
            if ((childCount <= 0)) {
                return 0
            } else do {
                if ((tree.getChildAt(index).getTag() is MeetingHolder)) {
                    val row = tree.getChildAt(index).getTag() as MeetingHolder
                    val meeting = row.folder
                    val matches: Boolean =
                        ViewUtils.equalsIgnoreCase(meeting.id, DeepLinkHandler.targetId)
                    if (matches) return index
                }
                index++
            } while (index < childCount)
        }
        return 0
    }

    /**
     * Lazily creates one store per fragment instance; requireContext throws if this is first
     * called while detached.
     */
    private fun getDocumentationManager(): OfflineDocumentationStore {
        if (this.documentationManager == null) {
            this.documentationManager = OfflineDocumentationStore(requireContext())
        }
        return this.documentationManager as OfflineDocumentationStore
    }

    /**
     * Stores the layout only when the activity has none yet, so the first inflated layout is the
     * one kept.
     */
    private fun attachDocumentationView(activity: Activity?, view: View) {
        if (((activity as LB_Activity_Tabs).documentationViewLayout == null)) activity.setDocumentation_view_inflated_layout(
            view
        )
    }

    /**
     * Opens the selected file. When offline, shows an error if the file
     * is not available locally.
     */
    fun onFileSelected(fileItem: MeetingFile) {
        var application: LBApplication? = null
        if (this.activity != null) application = LBApplication.getApplication(this.activity!!)
        if (application != null) application.addLog(
            LogEvent(
                TAG + " " + "documentationListViewOnItemClickListenerMethod"
            )
        )

        // Treated as online when there is no activity; offline only when the application reports
        // isOnlineMode false.
        val offline =
            if (this.activity == null) false else (LBApplication.getApplication(this.activity!!)?.isOnlineMode == false)

        // Offline, the file is refused when it is missing from the files dir, or when the app is
        // offline and the file is not marked sync-due. Example: offline, file on disk, isSyncDue
        // false gives the dialog; the same case with isSyncDue true opens the file.
        if (offline && (!LocalStorageManager.fileExistsInFilesDir(this.requireActivity(), fileItem.fileId)
                    || ((if ((context == null)) false else (LBApplication.getApplication(context!!)?.isOnlineMode == false)) && !fileItem.isSyncDue))
        ) {
            // Display error that file has been deleted
            ViewUtils.showOfflineDocDeletedDialog(
                requireActivity(),
                getResources().getString(R.string.DOCUMENTATION)
            )
            return
        }

        // Sets the preview URL to "0" before the file is handed to ViewerFileManager.
        resetFileState(fileItem)
        // Must come before openFile, which reads the document and its nid back from
        // ViewerFileManager instead of using its argument.
        ViewerFileManager.obtainInstance().setDocument(fileItem)

        // Redraws the list so rows reflect the file state changed above.
        if (listView != null && listView!!.getAdapter() is DocumentationListAdapter) {
            val adapter = listView!!
                .getAdapter() as DocumentationListAdapter
            adapter.notifyDataSetChanged()
        }

        this.openFile(fileItem)
    }

    private fun resetFileState(file: MeetingFile) {
        file.setPreviewUrl("0")
    }

    /**
     * For a FileDocument, copies the last viewed page and scroll progress stored in
     * LocalDocumentManager onto the document held by ViewerFileManager. Online it opens the full
     * viewer through the activity; offline it starts the offline PDF activity.
     */
    fun openFile(fileItem: MeetingFile) {
        val activity = this.requireActivity()
        if (fileItem is FileDocument) {
            val sax: LocalDocumentManager = LocalDocumentManager.obtain(activity)
            val convertedFinalProgress: Float =
                sax.getLastViewedPageYp(
                    activity,
                    ViewerFileManager.obtainInstance().getDocumentNid()
                )
            // The stored last viewed page number is written into the document's pageCount, and the
            // stored float into its progress.
            val lastPageNumber: Int =
                LocalDocumentManager
                    .obtain(activity)
                    .getLastViewedPage(
                        activity,
                        ViewerFileManager.obtainInstance().getDocumentNid()
                    )

            (ViewerFileManager.obtainInstance().getDocument() as FileDocument)
                .pageCount = lastPageNumber
            (ViewerFileManager.obtainInstance().getDocument() as FileDocument)
                .progress = convertedFinalProgress
        }
        val application: LBApplication? = LBApplication.getApplication(activity)
        if (application != null && application.isOnlineMode) {
            val fileDocument = ViewerFileManager.obtainInstance().getDocument()
            if (fileDocument != null) {
                (activity as LB_Activity_Tabs).openViewableFile(
                    fileDocument,
                    CountryContacts.ViewerType.FullViewer,
                    ""
                )
            }
        } else {
            // Records the activity on the application before the offline viewer starts.
            LBApplication.getApplication(activity)?.currentActivity = activity
            startOfflinePdfViewer()
        }

    }

    /**
     * Fills the file list from GlobalState.instance.items. When that list is empty, only the
     * placeholder is shown and the existing adapter stays on the list view.
     */
    fun setFolderDocumentsListView() {
        val activity = this.requireActivity()
        val application: LBApplication? = LBApplication.getApplication(activity)
        if (application != null) application.addLog(LogEvent(TAG + " " + "setFolderDocumentsListView"))

        val isEmpty = !ViewUtils.isNotEmpty(GlobalState.instance.items)
        setEmptyStateVisible(isEmpty)
        if (isEmpty) return

        // Gives the userTracker a new empty circleFills map each time the list is rebuilt.
        LBApplication.getApplication(activity)?.userTracker?.circleFills = ConcurrentHashMap()

        var adapter: DocumentationListAdapter? = null
        val viewerSettings = LBApplication.getApplication(activity)?.loginStatus
        if (viewerSettings != null) {
            val userTracker = LBApplication.getApplication(activity)?.userTracker
            if (userTracker != null) {
                // Built only when both loginStatus and userTracker exist; otherwise the adapter
                // stays null and the list view is cleared. The last argument is true for
                // non-tablet contexts.
                adapter = DocumentationListAdapter(
                    activity,
                    GlobalState.instance.items ?: ArrayList(),
                    viewerSettings,
                    currentGroup?.nid ?: "",
                    userTracker,
                    !ViewUtils.isTabletContext(context)
                )
            }
        }
        this.fileAdapter = adapter
        listView?.adapter = adapter
        listView?.onItemClickListener = fileClickListener

        // After a deep link, asks DeepLinkHandler to scroll the new list to the target document.
        if (DeepLinkHandler.isPendingDocument()) {
            DeepLinkHandler.scrollToDocument(listView, this)
        }
    }

    /**
     * Starts the PDF viewer activity for offline viewing.
     */
    private fun startOfflinePdfViewer() {
        // Log the event
        var application: LBApplication? = null
        if (this.activity != null) application = LBApplication.getApplication(this.activity!!)
        if (application != null) application.addLog(LogEvent("startActivityPdfViewerOffline"))

        // The intent carries no extras.
        val intent = Intent(activity, LB_Activity_PDF_Viewer::class.java)

        // Start the activity
        startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(
                activity,
                R.anim.slide_in_left, R.anim.slide_out_left
            ).toBundle()
        )
    }

    /**
     * Hides the progress row, the sync label and the switch; used when offline with no synced
     * copy.
     */
    fun hideSyncControls() {
        if (progressLayout != null) progressLayout!!.visibility = View.GONE
        if (syncTextView != null) syncTextView!!.visibility = View.GONE
        if (offlineSwitch != null) offlineSwitch!!.visibility = View.GONE
    }

    /**
     * Chooses the sync UI. Online: unknown canSync shows progress, false shows forbidden, a String
     * last-sync value shows the synced state, anything else offers sync. Offline: a String value
     * shows the synced state, anything else hides the controls. Example: online, canSync true, no
     * String value gives showOfflineSyncOption.
     */
    fun updateSyncState() {
        if ((this.getActivity() is LB_Activity_Tabs) && (currentGroup != null)) {
            val dm = getDocumentationManager()
            val lastSyncValue = dm
                .getLastSyncValue(
                    currentGroup?.nid ?: ""
                )
            val canSyncPermanent: Boolean? =
                this.getActivity()?.let { LBApplication.getApplication(it) }?.groupModel?.canSync
            val hasConnectivity =
                this.getActivity()?.let { LBApplication.getApplication(it)?.isOnlineMode } == true

            if (hasConnectivity) {
                if ((canSyncPermanent == null)) {
                    showProgressLayout()
                    return
                } else if (!canSyncPermanent) {
                    showSyncForbidden()
                    return
                } else if (lastSyncValue is String) {
                    showSyncedState(lastSyncValue)
                } else {
                    showOfflineSyncOption()
                }
            } else {
                if (lastSyncValue is String) {
                    showSyncedState(lastSyncValue)
                } else {
                    hideSyncControls()
                }
            }
        }
    }

    /**
     * Shows the empty message. Online it uses EMPTY_DOCUMENTATION; offline it uses
     * EMPTY_OFFLINE_DOCUMENTATION when the group allows sync, otherwise SYNC_FORBIDDEN_EXPLAIN.
     */
    fun showEmptyMessage() {
        ViewUtils.setVisibleOrGone(this.emptyMessageView, true)

        val hasConnectivity =
            this.getActivity()?.let { LBApplication.getApplication(it)?.isOnlineMode } == true
        var message: String?
        if (hasConnectivity) {
            message = getResources().getString(R.string.EMPTY_DOCUMENTATION)
        } else {
            val canSyncPermanent: Boolean? =
                this.getActivity()?.let { LBApplication.getApplication(it) }?.groupModel?.canSync
            message = if ((canSyncPermanent == true))
                getString(R.string.EMPTY_OFFLINE_DOCUMENTATION)
            else
                getString(R.string.SYNC_FORBIDDEN_EXPLAIN)
        }

        ViewUtils.setTextSafe(this.emptyMessageView, message)
    }

    fun showProgressLayout() {
        ViewUtils.setViewVisibility(this.progressLayout, View.VISIBLE)
    }

    /**
     * The re-sync icon is shown and enabled only when a last sync exists (not 0f) and the app is
     * online. Example: lastSync 0f hides it even while online.
     */
    fun updateReSyncVisibility() {
        val dm = getDocumentationManager()
        val lastSync = dm
            .getLastSync(
                currentGroup?.nid ?: ""
            )
        val shouldShow = lastSync != 0f &&
                this.getActivity()?.let { LBApplication.getApplication(it)?.isOnlineMode } == true
        ViewUtils.setVisibleOrGone(this.reSyncImageView, shouldShow)
        ViewUtils.setEnabledWithAlpha(this.reSyncImageView, shouldShow)
    }

    /**
     * Replaces the sync label with SYNC_FORBIDDEN and hides the switch, so the group cannot be
     * synced from here.
     */
    fun showSyncForbidden() {
        // Hide progress layout if present
        this.progressLayout?.setVisibility(View.GONE)
        ViewUtils.setTextSafe(
            this.syncTextView,
            getResources().getString(R.string.SYNC_FORBIDDEN)
        )
        this.offlineSwitch?.setVisibility(View.GONE)
    }

    fun showOfflineSyncOption() {
        // Hide progress layout
        this.progressLayout?.setVisibility(View.GONE)

        // Show sync option
        ViewUtils.setTextSafe(
            this.syncTextView,
            getResources().getString(R.string.SYNC_OFFLINE)
        )
        offlineSwitch?.setVisibility(View.VISIBLE)
        // Set to unchecked through the helper that receives offlineSwitchListener, the same
        // listener that would otherwise react to a checked change.
        offlineSwitch?.let {
            ViewUtils.setSwitchCheckedSilently(
                it,
                false,
                this.offlineSwitchListener
            )
        }
    }

    /**
     * Toggles UI components based on offline state of file.
     * Formats and displays date/time.
     *
     * @param timestamp Datetime as string (unformatted)
     */
    fun showSyncedState(timestamp: String) {
        // Hide progress layout
        this.progressLayout?.setVisibility(View.GONE)

        // Format date/time from timestamp
        val dow = DateUtils
            .formatTimestampString(requireActivity(), timestamp)
        ViewUtils.setTextSafe(
            this.syncTextView,
            dow
        )

        // Toggle the switch state
        offlineSwitch?.setVisibility(View.VISIBLE)
        // The switch is shown checked, using the same silent helper as the unchecked case.
        offlineSwitch?.let { ViewUtils.setSwitchCheckedSilently(it, true, offlineSwitchListener) }

        val dm = getDocumentationManager()
        val lastSync = dm
            .getLastSync(
                currentGroup?.nid ?: ""
            )
        val hasConnectivity =
            this.getActivity()?.let { LBApplication.getApplication(it)?.isOnlineMode } == true
        // Same rule as updateReSyncVisibility: visible and enabled only when synced and online.
        val shouldShow = (lastSync != 0f && hasConnectivity)
        ViewUtils.setVisibleOrGone(this.reSyncImageView, shouldShow)
        ViewUtils.setEnabledWithAlpha(this.reSyncImageView, shouldShow)
    }

    /**
     * Copies each folder with Folder's copy constructor into a new list; a null source gives an
     * empty list.
     */
    private fun copyFolders(source: ArrayList<Folder>?): ArrayList<Folder> {
        if (source == null) return ArrayList()

        val result = ArrayList<Folder>()
        for (folder in source) {
            result.add(Folder(folder))
        }
        return result
    }

    /**
     * Filters the list of folders, with subfolders as required.
     */
    private fun filterFolders(
        folders: ArrayList<Folder>?,
        filter: String
    ): ArrayList<Folder> {
        // Only the top-level list is filtered. A folder is kept when its name contains the query
        // ignoring accents, or when it is expanded and a descendant matches. A collapsed,
        // non-matching folder is dropped even if a subfolder matches. The contains checks prevent
        // duplicates under Folder's equality.
        val filteredFolders = ArrayList<Folder>()

        val interimFolders: ArrayList<Folder> = folders ?: ArrayList<Folder>()
        for (folder in interimFolders) {
            if (ViewUtils.containsIgnoreAccents(folder.name, filter)) {
                if (!filteredFolders.contains(folder)) filteredFolders.add(folder)
            } else if (folder.isExpanded && hasMatchingDescendant(folder, filter)) {
                if (!filteredFolders.contains(folder)) filteredFolders.add(folder)
            }
        }

        return filteredFolders
    }

    private fun hasMatchingDescendant(folder: Folder, query: String): Boolean {
        // Direct subfolder names are always checked, but the search goes deeper only into expanded
        // subfolders. Example: for A with expanded child B holding C, the query "C" matches; if B
        // is collapsed, it does not.
        for (sub in folder.getSubFolders()) {
            if (ViewUtils.containsIgnoreAccents(sub.name, query)) return true
            if (sub.isExpanded && hasMatchingDescendant(sub, query)) return true
        }
        return false
    }

    /**
     * SearchLayoutCallbacks methods.
     */
    override fun onQueryText(text: String?) {
        // A null text cancels the pending filter and changes nothing else.
        if (text == null) {
            cancelFilterTask()
            return
        }

        // Acts on the task from the previous call, before it is replaced below.
        rescheduleFilter()

        // Update search state
        if (text.isEmpty()) {
            filtering = true
            searchQuery = ""
        } else if (text.length > 0) {
            filtering = true
            searchQuery = text.toString()
        }

        // Prepare for filtering
        this.allFolders = copyFolders(this.folderTree)
        this.filteredFolders = ArrayList<Folder>()

        // Create a new filter task
        this.pendingFilterTask = Runnable {
            if ((text != null) && (text.length > 0)) {
                filteredFolders = filterFolders(allFolders, searchQuery)
            } else {
                // If no text is entered, then set the folder list to base list
                filteredFolders = copyFolders(folderTree)
            }

            val activity: Activity? = getActivity()
            if (activity != null) LBApplication.getApplication(activity)
                ?.addLog(LogEvent("Will Create Folder Tree"))

            // Rendered with isFiltered true.
            updateFolderTree(filteredFolders, true)
        }

        postFilterTask()
    }

    private fun postFilterTask() {
        val task = pendingFilterTask ?: return
        // The 2000 ms delay is what lets typing settle before the tree is rebuilt.
        handler.postDelayed(task, 2000)
    }

    private fun cancelFilterTask() {
        val task = pendingFilterTask ?: return
        handler.removeCallbacks(task)
    }

    /**
     * Does nothing until onQueryText has built a first task.
     */
    private fun rescheduleFilter() {
        if ((this.pendingFilterTask == null)) return
        cancelFilterTask()
        postFilterTask()
    }

    /**
     * One Handler created with the no-argument constructor, shared by all instances of this
     * fragment, so the delayed filter tasks run on that handler's thread.
     */
    companion object {
        // Shared handler used to delay folder filtering while typing
        private val handler = Handler()
    }
}
