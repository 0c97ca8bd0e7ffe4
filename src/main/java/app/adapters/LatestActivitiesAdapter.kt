package app.adapters

import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.belvenor.WebServiceClient
import app.meeting.ActivityItem
import app.session.LocalMeetingsManager
import app.session.LocalStorageManager
import app.session.ToolsManager
import app.util.ViewUtils
import app.util.ViewHelper
import com.alsavio.LB_Objects.ContextTask
import com.alsavio.LB_Objects.LBApplication
import com.alsavio.R
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * The list passed in is kept as the backing list, not copied, so addActivities also appends to the
 * caller's list.
 */
class LatestActivitiesAdapter(context: Context, groupKPI: ArrayList<ActivityItem>, private val listener: ActivityClickListener) : RecyclerView.Adapter<LatestActivitiesAdapter.LatestActivityViewHolder>() {

    private var activities = ArrayList<ActivityItem>()
    private val context: Context = context
    private var toolsManager:ToolsManager? = null
    /**
     * Read once when the adapter is built, and false when there is no application. A later change
     * of online mode does not reach existing rows.
     */
    private val hasFullAccess:Boolean = LBApplication.getApplication(context)?.let { it.isOnlineMode} ?: false

    init {
        activities = groupKPI
    }

    /**
     * Created on first use and then cached. Only item types other than meeting and document ever
     * need it.
     */
    private fun getToolsManager():ToolsManager = toolsManager ?: ToolsManager(context).also { toolsManager=it }


    /**
     * In online mode every item can be opened. Offline, an item needs a local copy: meetings are
     * looked up by nodeId, documents by filePath, and other types by stored node id.
     */
    private fun canOpen(a1:ActivityItem):Boolean = hasFullAccess || when (a1.type) {
        "meeting" -> LocalMeetingsManager.getInstance(context).meetingExists( a1.nodeId.toString())
        "document" ,
        "meeting_document"->LocalStorageManager.fileExistsInFilesDir(context,a1.filePath.toString())
        else->getToolsManager().isNodeStored(a1.nodeId.toString())
    }

    class UpdateStatusTask (private val requestBody: JSONObject, private val adapter: LatestActivitiesAdapter, private val position: Int ,private val holder: LatestActivityViewHolder,context:Context) : ContextTask(context) {

        override fun doInBackground(vararg params: Any): Boolean {
            super.doInBackground(*params)
            // Success only when code is 200. A null response counts as failure.
            return WebServiceClient.getInstance().callApi(WebServiceClient.HttpVerb.Post, "api/app_service/latest-activities/update_status", requestBody, false, false)?.let { httpResponse ->
                httpResponse.code == HttpURLConnection.HTTP_OK
            }?:false
        }

        override fun onPostExecute(o: Any?) {
            super.onPostExecute(o)

            // Anything but Boolean true, including null, takes the failure branch.
            val ok = o.takeIf { it is Boolean }as Boolean?
            if(true==ok){
                // The model flag flips only after the server accepts the change. Both branches
                // reset the radio button from the model, so a failed request undoes the toggle the
                // click showed.
                adapter.getActivities()[position].isNew = !adapter.getActivities()[position].isNew
                holder.getRadioButton()?.isChecked = adapter.getActivities()[position].isNew
            } else {
                holder.getRadioButton()?.isChecked = adapter.getActivities()[position].isNew

                Toast.makeText(context, context?.resources?.getString(R.string.UNKNOWN_ERROR), Toast.LENGTH_SHORT).show()
            }
        }
    }

    class LatestActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView = itemView.findViewById(R.id.latest_activity_image_view)
        private val titleView: TextView = itemView.findViewById(R.id.documentation_title_text_view)
        private val infoView: TextView = itemView.findViewById(R.id.documentation_information_text_view)
        private val dotView: View? = itemView.findViewById(R.id.dot_view)
        private val radioButton: RadioButton? = itemView.findViewById(R.id.radio_read_unread)

        fun getImageView(): ImageView {
            return imageView
        }

        fun getInfoView(): TextView {
            return infoView
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getDotView(): View? {
            return dotView
        }

        fun getRadioButton(): RadioButton? {
            return radioButton
        }

    }

    override fun onBindViewHolder(viewHolder: LatestActivityViewHolder, i: Int) {
        Log.d("BindingActivity", i.toString())
        val latestActivity = activities[i]


        // INVISIBLE rather than GONE keeps the dot's space, so rows line up whether they are read
        // or unread.
        val visibility = if (latestActivity.isNew) View.VISIBLE else View.INVISIBLE
        ViewUtils.setViewVisibility(viewHolder.getDotView(), visibility)


        viewHolder.getTitleView()?.text = latestActivity.title

        val infoText = ViewUtils.buildChangeAuthorText(viewHolder.itemView.context,
                latestActivity.parsedDate,
                latestActivity.userName,
                latestActivity.changeType)
        viewHolder.getInfoView()?.text = infoText

        val newTypeface = if (latestActivity.isNew) Typeface.BOLD else Typeface.NORMAL
        viewHolder.getTitleView()?.setTypeface(null, newTypeface)

        // Documents choose their icon from the file URL. Every other type passes its type string
        // instead.
        val url = if (null != latestActivity.type && (latestActivity.type == "document" || latestActivity.type == "meeting_document")) {
            latestActivity.fileUrl
        } else {
            latestActivity.type
        }

        viewHolder.getImageView()?.let {
            ViewHelper.setDocumentIcon(it, url,false)
        }

        val canOpen = canOpen(latestActivity)


        // Rows that cannot be opened are drawn at half alpha but stay clickable. The listener
        // decides what happens.
        ViewUtils.setViewAlpha(viewHolder.itemView,if(canOpen) 1f else .5f)
        viewHolder.getRadioButton()?.isChecked = latestActivity.isNew

        // The position captured here is the one used when the row was bound.
        viewHolder.getRadioButton()?.setOnClickListener {
            updateStatus(i, viewHolder)
        }

        viewHolder.itemView.setOnClickListener {
            listener.onActivityClick(this, viewHolder.itemView, latestActivity)
        }
    }

    private fun updateStatus(i: Int, a1:LatestActivityViewHolder){

        val requestBody = JSONObject()
        requestBody.put("group_id", LBApplication.getApplication(this.context)?.groupModel?.nid)
        requestBody.put("entity_id", activities[i].nodeId.toString())
        // Sends the toggled value. The local flag changes only in onPostExecute, and only on
        // success.
        requestBody.put("status", !activities[i].isNew)


        UpdateStatusTask(requestBody, this, i,a1,context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): LatestActivityViewHolder {
        val from = LayoutInflater.from(context)
        val rowView = from.inflate(R.layout.new_design_latest_activities, parent, false)
        return LatestActivityViewHolder(rowView)
    }

    override fun getItemCount(): Int {
        return activities.size
    }

    fun getActivities(): ArrayList<ActivityItem> {
        return activities
    }

    fun addActivities(newActivities: ArrayList<ActivityItem>) {
        // An empty batch returns early so it does not trigger a full rebind.
        if (newActivities.isEmpty()) return
        this.activities.addAll(newActivities)
        notifyDataSetChanged()
    }

    interface ActivityClickListener {
        fun onActivityClick(adapter:LatestActivitiesAdapter,view: View, item: ActivityItem)

    }
}
