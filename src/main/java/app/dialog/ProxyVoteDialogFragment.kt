/*
 * Lets the user grant their vote proxy on a node to another user, or revoke a proxy already given,
 * by calling the web service on a background AsyncTask. The constructor's isProxied picks the
 * mode, but for a VoteNode it is recomputed from getProxyGiven(). In grant mode, onViewCreated
 * starts a fetch of grantable users that fills the list, and a tapped user is stored in the
 * adapter. The confirm button then posts that user's id to grant_proxy, or sends a request with no
 * body to revoke_proxy. Both tasks extend ProxyVoteAsyncTask, which swaps a progress frame and the
 * content layout while a call runs.
 */
package app.dialog

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.adapters.ProxyVoteUserListAdapter
import app.belvenor.WebServiceClient
import app.meeting.UserProfile
import app.node.LocalNode
import app.node.VoteNode
import app.session.CurrentNodeProvider
import app.util.ViewUtils
import com.alsavio.LB_Objects.GlobalState
import com.alsavio.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class ProxyVoteDialogFragment(
    private var node: LocalNode,
    private var nodeViewInterface: CurrentNodeProvider,
    private var isProxied: Boolean = true
) : DialogFragment() {
    private var contentLayout : LinearLayout? = null
    /**
     * Also serves as the progress frame: both tasks pass it to ProxyVoteAsyncTask, which shows it
     * and hides contentLayout while a call runs.
     */
    var grantableProxyView : FrameLayout? = null
    var listView: ListView? = null
    /**
     * Filled only from the grantable-users response; list positions index straight into it in the
     * item click listener.
     */
    var proxyUsers: ArrayList<UserProfile> = ArrayList<UserProfile>()
    var selectedUser : UserProfile? = null
    /**
     * Read once in onViewCreated, so it must be set before the view is created to appear as the
     * title.
     */
    var titleText : String = ""

    /**
     * Base class for both web calls. onPreExecute switches to the progress frame, and
     * onPostExecute switches back only for a non-null result. Both steps are skipped while the
     * dialog is not visible.
     */
    abstract class ProxyVoteAsyncTask(private val dialog: DialogFragment,
                                      private val proxy_vote_progress: FrameLayout,
                                      private val proxy_vote_content: LinearLayout) : AsyncTask<Void, String, String?>() {
        override fun onPostExecute(result: String?) {
            if(result == null)
                return

            if(dialog.isVisible) {
                proxy_vote_progress.visibility = View.GONE
                proxy_vote_content.visibility = View.VISIBLE
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            if (dialog.isVisible) {
                proxy_vote_progress.visibility = View.VISIBLE
                proxy_vote_content.visibility = View.GONE
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View {
        return inflater.inflate(R.layout.proxy_vote_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        grantableProxyView = view.findViewById(R.id.proxy_vote_grantable_proxy)
        contentLayout = view.findViewById(R.id.proxy_vote_content)
        listView = view.findViewById(R.id.proxy_vote_list_view)

        // Check isProxied if dialog comes from a vote node
        if(node is VoteNode) {
            // A VoteNode counts as proxied exactly when it reports a given proxy, which overrides
            // the constructor argument.
            isProxied = (node as VoteNode).getProxyGiven() != null
        }

        val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
        titleTextView.text = titleText

        val noButton = view.findViewById<TextView>(R.id.no_button_text)
        val yesButton = view.findViewById<TextView>(R.id.yes_button_text)

        noButton.setOnClickListener{ onCancelClicked(it) }
        yesButton.setOnClickListener{ onConfirmClicked(it) }

        // Grant mode loads the candidate users. Revoke mode hides the progress frame, the list and
        // the info text, and shows only a confirmation line naming the node.
        if (!isProxied) {
            loadGrantableProxyUsers()
        }
        else {
            grantableProxyView?.visibility = View.GONE
            listView?.visibility = View.GONE
            contentLayout?.visibility = View.VISIBLE

            val proxyInfo = view.findViewById<TextView>(R.id.proxy_information)
            proxyInfo.visibility = View.GONE

            val proxyUserTitle = view.findViewById<TextView>(R.id.proxy_vote_list_title)
            proxyUserTitle.text = resources.getString(R.string.PROXY_REVOKE_TEXT, node.title)
        }
    }

    private fun onCancelClicked(view: View?) {
        this.dismiss()
    }

    private fun onConfirmClicked(view: View?) {
        // Both views must be bound; if either is null, the click does nothing.
        contentLayout?.let {
            grantableProxyView?.let { gpv ->
                object : ProxyVoteAsyncTask(this, gpv, it) {
                    // On a null result the dialog stays open with its content shown again; otherwise
                    // setCurrentNode and dismiss() are called.
                    override fun onPostExecute(result: String?) {
                        super.onPostExecute(result)

                        if (result == null) {
                            gpv.visibility = View.GONE
                            it.visibility = View.VISIBLE
                            return
                        }

                        // On success of either call, the provider's current node is passed back to
                        // setCurrentNode before the dialog closes.
                        nodeViewInterface.setCurrentNode(nodeViewInterface.currentNode)
                        this@ProxyVoteDialogFragment.dismiss()
                    }

                    override fun doInBackground(vararg params: Void?): String? {
                        try {

                            val jsonPayload = JSONObject()

                            // The selection is read from the adapter, not from selectedUser. With
                            // no selection, userId is null, and org.json's put with a null value
                            // leaves receiver_id out of the payload.
                            val adapter = (listView?.adapter as ProxyVoteUserListAdapter?)
                            val userId = adapter?.selectedUser?.getUid()?.toInt()
                            jsonPayload.put("receiver_id", userId)

                            // isProxied picks the endpoint: grant_proxy with the receiver id, or
                            // revoke_proxy with no body.
                            val responseInfo = if(!isProxied) {
                                WebServiceClient.getInstance().callApi(
                                    WebServiceClient.HttpVerb.Post,
                                    "api/app_service/vote/" + node.nodeId + "/grant_proxy/",
                                    jsonPayload,
                                    false, false
                                )
                            }
                            else {
                                WebServiceClient.getInstance().callApi(
                                    WebServiceClient.HttpVerb.Post,
                                    "api/app_service/vote/" + node.nodeId + "/revoke_proxy/",
                                    null,
                                    false, false
                                )
                            }

                            // Only a successful response yields a string. Failed responses and
                            // caught JSON or IO errors fall through to null, which onPostExecute
                            // treats as a signal to keep the dialog open.
                            if (WebServiceClient.isSuccessful(responseInfo)) {
                                return ViewUtils.responseToString(responseInfo)
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        return null
                    }
                }.execute()
            }
        }
    }

    private fun loadGrantableProxyUsers() {
        contentLayout?.let {
            grantableProxyView?.let { gpv ->
                object : ProxyVoteAsyncTask(this, gpv, it) {
                    override fun onPostExecute(result: String?) {
                        super.onPostExecute(result)

                        // A null result is parsed as an empty object, so the loop adds no users
                        // and the list gets an empty adapter.
                        var json: String? = "{}"

                        if(result != null)
                            json = result

                        val jsonObject = JSONObject(json)
                        // Each value in the response object must hold user_name and user_id; the
                        // keys themselves are ignored. For example, {"k": {"user_name": "X",
                        // "user_id": "7"}} gives one UserProfile("X", "7").
                        for (key in jsonObject.keys()) {
                            val jsonData = jsonObject.getJSONObject(key)
                            val userName = jsonData.getString("user_name")
                            val userId = jsonData.getString("user_id")
                            val user = UserProfile(userName, userId)
                            proxyUsers.add(user)
                        }

                        listView?.let {
                            // If the fragment is no longer attached there is no context, and no
                            // adapter is installed.
                            val ctx = context ?: return
                            val adapter = ProxyVoteUserListAdapter(ctx, proxyUsers)
                            it.adapter = adapter
                        }

                        // A tap stores the user both here and in the adapter, then redraws the
                        // list so the adapter can mark the choice; confirm reads the adapter's
                        // copy.
                        listView?.setOnItemClickListener { _, _, position, _ ->
                            selectedUser = proxyUsers[position]
                            (listView?.adapter as ProxyVoteUserListAdapter).selectedUser = selectedUser
                            (listView?.adapter as ProxyVoteUserListAdapter).notifyDataSetChanged()
                        }
                    }

                    override fun doInBackground(vararg params: Void?): String? {
                        try {

                            val responseInfo = WebServiceClient.getInstance().callApi(
                                WebServiceClient.HttpVerb.Get,
                                "api/app_service/vote/" + node.nodeId + "/grantable_proxy_users/",
                                null,
                                false, false
                            )

                            if (WebServiceClient.isSuccessful(responseInfo)) {
                                // The global ready flag is raised only when the user-list request
                                // succeeds.
                                GlobalState.instance.isReady = true
                                return ViewUtils.responseToString(responseInfo)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        return null
                    }
                }.execute()
            }
        }
    }
}
