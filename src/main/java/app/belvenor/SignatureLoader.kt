/*
 * Gives UI code one entry point for each signature operation. Each method builds a new single-use
 * task, starts it at once and returns before any work is done. Results reach the screen only
 * through each task's onPostExecute on the main thread.
 */
package app.belvenor

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.adapters.SignatureListAdapter
import app.dialogs.CustomDialog
import app.meeting.SignatureImage

object SignatureLoader {

    fun uploadSignature(imageBase64: String, activity: Activity?, dialog: CustomDialog?) {
        // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        SignUploadTask(imageBase64, activity, dialog).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR)
    }

    fun deleteSignature(signId: Int,
                        context: Context,
                        adapter: SignatureListAdapter,
                        position: Int,
                        signList: ArrayList<SignatureImage>) {
        // The argument order differs from this method's parameters, because the task takes
        // signList before position.
        DeleteSignatureTask(signId, signList, position, adapter, context).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR)
    }

    fun loadSignatures(context: Context,
                       listView: ListView,
                       progressBar: ProgressBar,
                       noSignaturesText: TextView) {
        LoadSignaturesTask(progressBar, noSignaturesText, context, listView).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR)
    }

    fun loadSignatureImage(adapter: SignatureListAdapter,
                           signature: SignatureImage,
                           progressBar: ProgressBar?) {
        LoadSignatureImageTask(signature, progressBar, adapter).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR)
    }
}
