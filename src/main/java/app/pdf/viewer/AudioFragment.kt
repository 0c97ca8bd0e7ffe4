/*
 * Plays one meeting audio or video file in an ExoPlayer. onViewCreated asks the shared
 * ViewerFileManager for its current document and registers this fragment as the callback.
 * Retrieval results then arrive through onDocumentOpened (a local-file check, then onFileReady) or
 * onDocumentLoaded, and both paths end in playFile. playFile decrypts the stored copy into cache
 * and plays it. onStop releases the player and remembers the position, and onStart rebuilds the
 * player and seeks back. Tearing down the view runs prepareTabs, which stops playback and may
 * delete or re-save the local copy depending on sync and connection state.
 */
package app.pdf.viewer

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView

import com.alsavio.R
import com.alsavio.LB_Activities.AudioVideoActivity
import com.alsavio.LB_Activities.LB_Activity_PDF_Viewer
import com.alsavio.LB_Activities.LB_Activity_Tabs
import com.alsavio.LB_Custom_Views.CustomProgressDialog
import com.alsavio.LB_Objects.CountryContacts.ConnectionMode
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.LB_Objects.PdfPageManager
import com.alsavio.LB_Objects.ResolvedImage
import com.google.android.exoplayer2.ui.PlayerView

import app.session.FileType
import app.session.LocalStorageManager
import app.session.ViewerFileManager
import app.meeting.MeetingFile
import app.belvenor.DocumentSyncManager
import app.util.EncryptedFileStore
import app.util.MeetingViewUtils
import app.util.ViewHelper
import app.util.ViewUtils
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.HashMap

/**
 * Implements ViewerCallback so ViewerFileManager can report retrieval progress, failure and
 * completion to this fragment.
 */
class AudioFragment() : BaseFragment(), ViewerFileManager.ViewerCallback {
    /**
     * Set in onAttach(Activity), in onCreateView and again in onResume when null, so most methods
     * treat it as nullable.
     */
    private var activity: Activity? = null
    private var viewableFile: MeetingFile? = null
    private var structure: PdfPageManager? = null
    private var useStandardPlayer = false
    /**
     * Set when state is saved; onResume clears it only after rechecking the file while structure
     * status is Ok, otherwise it stays set for the next resume.
     */
    private var needsReload = false
    private var fileDisplayed = false
    private var player: SimpleExoPlayer? = null
    /**
     * Captured in onStop and consumed once in onStart to recreate the player at resumePosition
     * (milliseconds).
     */
    private var resumePlayback = false
    private var resumePosition = 0L
    private var progressDialog: CustomProgressDialog? = null

    private var items = ArrayList<ResolvedImage>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity=activity
    }

    /**
     * Casts throw if the host is not LB_Activity_Tabs or its meetingsFragment is not a
     * MeetingsFragment; only openFileIfAllowed reads it.
     */
    private val tabsController: MeetingsFragment
        get() = (activity as LB_Activity_Tabs).meetingsFragment as MeetingsFragment

    /**
     * Restored page sizes apply only if structure already exists, otherwise they are dropped. The
     * cast to HashMap<Int, HashMap<String, Int>> does not check keys or values.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            var hashMap: HashMap<Int, HashMap<String, Int>>? = null
            val pdfStructure: Serializable? =
                savedInstanceState.getSerializable(PDF_STRUCTURE_KEY)
            if (pdfStructure is HashMap<*, *>) {
                hashMap = pdfStructure as HashMap<Int, HashMap<String, Int>>?
            }
            if (hashMap != null) {
                structure?.pageSizes = hashMap
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a document the fragment stays empty and never registers as callback, so no
        // playback starts.
        val managerInstance = ViewerFileManager.obtainInstance()
        if (!managerInstance.hasDocument()) {
            return
        }
        // The callback must be registered before retrieveDocument so that the opened and loaded
        // notifications reach this fragment.
        managerInstance.setCallback(this)
        viewableFile = managerInstance.getDocument()
        viewableFile?.let {
            managerInstance.retrieveDocument(getActivity(), it, false, true)
        }
    }

    override fun onDownloadRequired(fileId: String) {
        // With no activity the error dialog is skipped silently.
        val act = activity ?: return
        ViewUtils.showInfoDialog(act, getString(R.string.ERROR), getString(R.string.UNKNOWN_ERROR))
    }

    override fun onPageChanged(currentPage: Int) {
        // The current page number becomes the dialog's progress value.
        if (progressDialog != null) progressDialog!!.setProgress(currentPage)
    }

    override fun onFileNameKnown(fileId: String) {}

    override fun onDocumentOpened(file: MeetingFile) {
        // Playback starts only if the file is already in filesDir; otherwise this path ends and
        // onDocumentLoaded must start it.
        checkFileInBackground(file)
    }

    override fun onDocumentLoaded(file: MeetingFile, useEncryption: Boolean) {
        // The dialog is hidden and the video view shown before playback starts, so the PlayerView
        // is visible when frames arrive.
        setLoadingState(false, file)
        playFile(file)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity = getActivity()
        // Decided once from the host activity at view creation.
        useStandardPlayer = isNotAudioVideo(activity)
        return inflater.inflate(R.layout.audio_fragment, container, false)
    }

    /**
     * Checks context rather than the cached activity field.
     */
    private fun isPdfViewer(): Boolean {
        return context is LB_Activity_PDF_Viewer
    }

    private fun isNotAudioVideo(activity: Activity?): Boolean {
        return activity !is AudioVideoActivity
    }

    private fun canOpenFile(): Boolean {
        val file = viewableFile ?: return false
        val act = activity ?: return false
        // False when either the file or the activity is missing; otherwise true only if a file
        // named by fileId exists in filesDir.
        return LocalStorageManager.fileExistsInFilesDir(act, file.fileId)
    }

    override fun onRetrieveFailed(fileId: String) {
        // Passing null skips the audio thumbnail; the dialog is dismissed and the video view
        // shown.
        setLoadingState(false, null)
    }

    override fun onResume() {
        super.onResume()
        if (activity == null) {
            activity = getActivity()
        }
        if (needsReload) {
            if (structure?.status == PdfPageManager.PdfStatus.Ok) {
                openFileIfAllowed()
                needsReload = false
            }
        }
    }

    private fun openFileIfAllowed() {
        // Hosts of type LB_Activity_PDF_Viewer never reach the tab-closing check.
        if (viewableFile == null || isPdfViewer()) {
            return
        }

        // Closes the meeting tabs when the file is gone from filesDir, unless the host is
        // AudioVideoActivity; activity!! throws if it is still null.
        if (!LocalStorageManager.fileExistsInFilesDir(
                activity!!, viewableFile!!.fileId
            ) && isNotAudioVideo(activity)
        ) {
            MeetingViewUtils.closeMeetingTabs(getActivity() as LB_Activity_Tabs, tabsController)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Makes the next onResume recheck whether the file is still available.
        needsReload = true
        if (structure != null) {
            // Saved under PDF_STRUCTURE_KEY so onViewStateRestored can reapply the page sizes.
            outState.putSerializable(PDF_STRUCTURE_KEY, structure!!.pageSizes)
        }
    }

    override fun onNoDocument() {
        ViewUtils.showUnknownErrorDialogSafe(getActivity())
    }

    override fun prepareTabs() {
        // The player is released before refreshFileState so the local file is no longer open when
        // it may be deleted.
        stopPlayback()
        var refresh = false
        val activity: Activity? = activity
        if (activity is AudioVideoActivity) {
            // Opening the full viewer from the mini viewer sets isPreventRefresh, which blocks
            // deletion of the local copy.
            refresh = activity.isFullViewerFromMiniViewer
        }
        refreshFileState(refresh)
        System.gc()
    }

    /**
     * Without a user tracker the user is sent to login. Deletion needs all of: refresh allowed,
     * file not in filesDir, not queued for offline sync, and online. In the PDF viewer, a queued
     * file missing from filesDir is saved decrypted again.
     */
    fun refreshFileState(isPreventRefresh: Boolean) {
        var loginUtil: LBApplication? = null

        val act: Activity? = activity
        if (act != null) {
            loginUtil = LBApplication.getApplication(act)
        }

        val userTracker: DocumentSyncManager? = loginUtil?.userTracker
        if (userTracker == null) {
            if (act != null) {
                ViewUtils.redirectToLogin(act)
            }
            return
        }
        // Past this point viewableFile is non-null, which the later fileId!! relies on.
        viewableFile?:return


        val isSynced: Boolean = userTracker.isQueued(viewableFile?.fileId ?: "")
        // Example: online, not queued, missing from filesDir and not prevented, so
        // deleteFileEverywhere runs with the extension from the shared manager.
        if (!isPreventRefresh && !canOpenFile() && !isSynced && viewableFile != null && loginUtil?.loginStatus === ConnectionMode.ModeOnline) {
            act?.let { LocalStorageManager.deleteFileEverywhere(it, ViewerFileManager.obtainInstance().getFileExtension()) }
        }

        if (isSynced && act is LB_Activity_PDF_Viewer) {
            val fileId: String? = viewableFile?.fileId
            if (!LocalStorageManager.fileExistsInFilesDir(act, fileId)) {
                ViewerFileManager.obtainInstance().saveDecryptedDocument(getContext(), fileId!!)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers a loading dialog still showing when the fragment is destroyed.
        ViewUtils.dismissDialog(progressDialog)
    }

    override fun onDestroyView() {
        // prepareTabs runs before super so the player is released while the view still exists.
        prepareTabs()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        releaseRenderer()
    }

    override fun onStart() {
        super.onStart()
        // Needs a view because playFile looks up the PlayerView; playFile creates a new player
        // before the seek is applied.
        if (resumePlayback && view != null) {
            resumePlayback = false
            viewableFile?.let {
                playFile(it)
                player?.seekTo(resumePosition)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Records whether a player existed, not whether it was playing at that moment.
        resumePlayback = player != null
        resumePosition = player?.currentPosition ?: 0L
        stopPlayback()
    }

    private fun openFile(viewableFile: MeetingFile) {
        playFile(viewableFile)
    }

    fun onFileReady(file: MeetingFile) {
        // The dialog is dismissed before playback so it does not cover the player.
        fileDisplayed = true
        ViewUtils.dismissDialog(progressDialog)
        openFile(file)
    }

    fun playFile(viewableFile: MeetingFile) {
        // Audio has no picture, so the thumbnail is shown in the PlayerView's place.
        if (ViewerFileManager.obtainInstance().getFileType(viewableFile)==FileType.Audio)
            (requireView().findViewById(R.id.audioThumbnailImageView) as AppCompatImageView).visibility = View.VISIBLE

        // A fresh player is built on every call; with no context it stays null and the later
        // player calls do nothing.
        player = context?.let { SimpleExoPlayer.Builder(it).build() }
        val videoView: PlayerView = requireView().findViewById(R.id.videoView)
        videoView.player = player

        ViewerFileManager.obtainInstance().getFileType(viewableFile)

        val fileExtension:String = ViewerFileManager.obtainInstance().getFileExtension()
        // The stored copy lives at filesDir/fileId and is decrypted into a cache file carrying the
        // manager's current extension.
        val cacheFile: File = File(context?.getFilesDir(), "/" + viewableFile.getFileId())
        var decodedAudio: File? = null
        decodedAudio = EncryptedFileStore.decryptFileToCache(
            cacheFile,
            getContext(),
            fileExtension
        )

        val audioUri: Uri = Uri.fromFile(decodedAudio)

        val mediaItem: MediaItem = MediaItem.fromUri(audioUri)
        // ExoPlayer needs the media item set, then prepare, before play begins loading and output.
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.play()
    }

    fun stopPlayback() {
        // stop(true) also clears the media item; after release the field is nulled so repeated
        // calls do nothing.
        player?.stop(true)
        player?.release()
        player = null
    }

    /**
     * If the file is stored locally, opens it once a background task has completed.
     */
    private fun checkFileInBackground(viewableFile: MeetingFile) {
        if (!LocalStorageManager.fileExistsInFilesDir(activity as Context, viewableFile.fileId)) {
            return
        }
        // doInBackground always yields true and onPostExecute ignores the result, so the task only
        // moves onFileReady to a later main-thread turn.
        object : AsyncTask<Void?, Void?, Boolean?>() {
            override fun onPreExecute() {
                super.onPreExecute()
                // Returning here only leaves onPreExecute; the task still runs, and the check in
                // onPostExecute decides.
                if (!ViewUtils.isFragmentReady(this@AudioFragment)) {
                    return
                }
            }

            override fun doInBackground(vararg voids: Void?): Boolean? {
                return try {
                    true
                } catch (e: Exception) {
                    ViewUtils.logException(e)
                    false
                }
            }

            override fun onPostExecute(isValid: Boolean?) {
                // The fragment may have been detached while the task ran, so onFileReady is
                // skipped then.
                if (!ViewUtils.isFragmentReady(this@AudioFragment)) {
                    return
                }
                onFileReady(viewableFile)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Show or hide loading dialog
     */
    private fun setLoadingState(isLoading: Boolean, file: MeetingFile?) {
        if (isLoading) {
            if (!ViewUtils.isFragmentReady(this)) {
                return
            }
            // Stored in the field so onPageChanged and onDestroy can reach this dialog.
            progressDialog = CustomProgressDialog(activity as Context, true)
            ViewHelper.showMessageDialog(progressDialog!!, resources.getString(R.string.LOADING))
            (requireView().findViewById(R.id.audioThumbnailImageView) as AppCompatImageView).visibility = View.GONE
            (requireView().findViewById(R.id.videoView) as PlayerView).visibility = View.GONE
        } else {
            progressDialog?.dismiss()
            (requireView().findViewById(R.id.videoView) as PlayerView).visibility = View.VISIBLE
            if (file!=null)
            {
                // The thumbnail shows only when the media type is the same object as
                // FileType.Audio.
                if (file.getMediaType()!=null && file.getMediaType()===FileType.Audio)
                    (requireView().findViewById(R.id.audioThumbnailImageView) as AppCompatImageView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Release PdfRenderer objects
     */
    private fun releaseRenderer() {
        // Drops references to earlier images by swapping in an empty list.
        items = ArrayList()

        try {
            // Each close has its own try so a failure closing the renderer still lets the file
            // descriptor close.
            structure?.getRenderer()?.close()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        try {
            structure?.getFileDescriptor()?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Shared key between onSaveInstanceState and onViewStateRestored.
         */
        private val PDF_STRUCTURE_KEY: String = "structureHashMap"
    }
}
