/*
 * Models a survey node that can be built three ways: from a list-API JSON object, by wrapping a
 * generic LocalNode, or from the complete JSON stored in ToolsManager. Its status string ("draft",
 * "published" or "closed") is worked out first in the JSON constructor and again in applyJson, so
 * whichever ran last decides it. The submission date is cached in a field and persisted through
 * ToolsManager under the node id, and it is read lazily. Companion helpers parse JSON arrays, wrap
 * generic nodes and find nodes by id.
 */
package app.node

import android.content.Context
import app.meeting.FileDocument
import app.meeting.Meeting2
import app.session.ToolsManager
import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date

class SurveyNode : LocalNode
{
    private var percentageAnswered = 0
    private var surveyInfo: WebForm? = null
    private var details: Meeting2? = null
    private var linked: FileDocument? = null
    private var relatedEntityId: String? = null
    private var relatedEntityType: String? = null
    // No constructor or applyJson sets this flag, and it is separate from status; it starts true
    // and only setOpened changes it.
    private var opened: Boolean = true

    // the submission date is persisted through ToolsManager and cached here
    private var status: String = "draft"
    private var submittedDate: Date? = null

    constructor(context: Context, nid: String, title: String, changed: String, canUnfollow: Boolean, content: String, author: String)
           : super(context, nid, title, changed, canUnfollow, author, "survey")

    // The related_entity ids are read before percentage_answered. getInt throws when that key is
    // missing or not numeric, which skips the status step below and leaves status at "draft",
    // while the related ids already read are kept.
    constructor(context: Context, jsonObject: JSONObject, type: String) : super(context, jsonObject, type)
    {
        try
        {
            if(jsonObject.has("related_entity"))
            {
                relatedEntityId = jsonObject.getJSONObject("related_entity")
                                            .getJSONObject("entity_id")
                                            .getString("value")

                relatedEntityType = jsonObject.getJSONObject("related_entity")
                                              .getJSONObject("entity_type")
                                              .getString("value")
            }

            this.percentageAnswered = jsonObject.getInt("percentage_answered")

            val hasFullJson = jsonObject.has("draft")
            // For example, is_opened false gives "closed". When is_opened is true or missing, a
            // "draft" key gives "draft" and its absence gives "published".
            val stillOpened = if (jsonObject.has("is_opened")) jsonObject.getBoolean("is_opened") else true

            status = if (stillOpened)
            {
                if (hasFullJson) "draft" else "published"
            }
            else
            {
                "closed"
            }
        }
        catch (jse: JSONException)
        {
            jse.printStackTrace()
        }
    }

    // Any exception, including one from converting the stored unix-time string, is logged and
    // yields null instead of propagating.
    private fun readSubmittedDate(context: Context): Date?
    {
        try
        {
            val manager = ToolsManager.getInstance(context)
            val unixTime = manager.getSurveySubmissionDate(nodeId ?: "")
            return DateUtils.unixStringToDate( unixTime ?: "")
        }
        catch(exc: Exception)
        {
            ViewUtils.logException(exc)
        }

        return null
    }

    // Save failures are only logged, so the cached date may not have been persisted.
    private fun writeSubmittedDate(context: Context, date: Date)
    {
        val unixDateString = DateUtils.dateToUnixString(date)

        try
        {
            val manager = ToolsManager.getInstance(context)
            manager.saveSurveySubmissionDate(nodeId?: "", unixDateString)
        }
        catch(exc: Exception)
        {
            ViewUtils.logException(exc)
        }
    }

    // A JSONException from parsing the stored text, or from applyJson's field_survey_closed
    // lookups, is printed here and does not reach the caller.
    fun restore(context: Context)
    {
        val manager = ToolsManager.getInstance(context)
        val info = manager.getCompleteJson(this.nodeId?: "")
        try
        {
            this.applyJson(JSONObject(info))
        }
        catch (jse: JSONException)
        {
            jse.printStackTrace()
        }
    }

    fun isOpened(): Boolean
    {
        return opened
    }

    fun getSurveyInfo(): WebForm?
    {
        return surveyInfo
    }

    fun getPercentageAnswered(): Int
    {
        return percentageAnswered
    }

    fun getLinked(): FileDocument?
    {
        return linked
    }

    fun getRelatedEntityId(): String?
    {
        return relatedEntityId
    }

    fun getRelatedEntityType(): String?
    {
        return relatedEntityType
    }

    fun getDetails(): Meeting2?
    {
        return details
    }

    fun getStatus(): String
    {
        return status
    }

    fun getSubmittedDate(): Date?
    {
        return this.submittedDate
    }

    // throws when no submission date could be loaded
    fun getOrLoadSubmittedDate(context: Context): Date
    {
        // Storage is read only while nothing is cached. If it returns null, the field stays null
        // and the next call reads storage again.
        if(submittedDate == null)
        {
            submittedDate = readSubmittedDate(context)
        }

        return submittedDate as Date
    }

    fun setOpened(opened: Boolean)
    {
        this.opened = opened
    }

    // Sets relatedEntityId from field_related_meeting.und[0].target_id in completeJson.
    // relatedEntityType is never touched, and the id stays unchanged when the array is missing,
    // empty or starts with a non-object.
    fun loadRelatedMeeting()
    {
        val info = MeetingJsonParser.getJsonObject(this.completeJson, "field_related_meeting")

        val und = MeetingJsonParser.getJsonArray(info, "und")
        try
        {
            if(und != null && und.length() > 0 && und.get(0) is JSONObject)
            {
                val obj = und.get(0) as JSONObject
                relatedEntityId = MeetingJsonParser.getString2(obj, "target_id", true)
            }
        }
        catch (jse: JSONException)
        {
            jse.printStackTrace()
        }
    }

    companion object
    {
        // Matches nodeId without regard to case and returns the first match. It returns null when
        // ViewUtils.isNotEmpty rejects the list or nothing matches.
        fun findByNid(nodeArrayList: ArrayList<SurveyNode>, nidToSearch: String): SurveyNode?
        {
            if (!ViewUtils.isNotEmpty(nodeArrayList)) return null

            for (node in nodeArrayList)
            {
                val nid = node.nodeId

                if (ViewUtils.equalsIgnoreCase(nid, nidToSearch))
                {
                    return node
                }
            }

            return null
        }

        fun wrapNodes(nodes: ArrayList<LocalNode>?): ArrayList<SurveyNode>
        {
            if(nodes == null) return ArrayList()

            val result = ArrayList<SurveyNode>()

            for(node in nodes)
            {
                val extendedNode = wrapNode(node)
                result.add(extendedNode)
            }

            return result
        }

        // A null input gives null and non-object entries are skipped. On a JSONException the error
        // is logged and the surveys built so far are returned.
        fun parseList(context: Context, jsonString: String?): ArrayList<SurveyNode>?
        {
            if(jsonString == null) return null

            val result = ArrayList<SurveyNode>()

            try
            {
                val jsonArray = JSONArray(jsonString)

                val maxIndex = jsonArray.length()
                if(maxIndex > 0)
                {
                    var index = 0

                    do
                    {
                        val genericSection = jsonArray.get(index)

                        if(genericSection is JSONObject)
                        {
                            val section: JSONObject           = genericSection
                            val surveyObject: SurveyNode      = SurveyNode(context, section, "survey")
                            val surveyNode: SurveyNode        = surveyObject

                            result.add(surveyNode)
                        }
                        index += 1
                    } while(index < maxIndex)
                }
            }
            catch(jse: JSONException)
            {
                ViewUtils.logException(jse)
            }

            return result
        }

        // After the base fields are copied, applyJson on the source's complete JSON derives
        // surveyInfo and status, and parseFiles reads the source's commentsJson.
        private fun wrapNode(simpleNode: LocalNode): SurveyNode
        {
            val baseNode    = ContentNode(simpleNode, "")
            val targetNode  = SurveyNode(baseNode)

            targetNode.applyJson( simpleNode.completeJson )
            targetNode.parseFiles( simpleNode.commentsJson ?: "" )

            return targetNode
        }
    }

    private constructor(source: LocalNode) : super(source)

    fun setLinked(linked: FileDocument?)
    {
        this.linked = linked
    }

    fun setDetails(details: Meeting2?)
    {
        this.details = details
    }

    // The parsed date is both cached and persisted, so getOrLoadSubmittedDate still finds it after
    // the node is rebuilt.
    fun setSubmittedDate(context: Context, submittedDateString: String)
    {
        val date = DateUtils.unixStringToDate(submittedDateString)
        this.submittedDate = date
        this.writeSubmittedDate(context, date)
    }

    // Rebuilds surveyInfo from the same JSON and then recomputes status, overriding the
    // constructor's value. If field_survey_closed.und[0].value is true, the status is "closed".
    // Otherwise, or when the field is absent, it is "draft" if isNewUserAvailable is true and
    // "published" if not. A malformed field throws JSONException out of this method.
    override fun applyJson(json: JSONObject?)
    {
        super.applyJson(json)

        surveyInfo = WebForm(json)

        status = if(json != null && json.has("field_survey_closed"))
        {
            val isClosedJso = json.getJSONObject("field_survey_closed").getJSONArray("und").getJSONObject(0)
            val isClosed = isClosedJso.getBoolean("value")

            if(isClosed) "closed" else
            {
                if (surveyInfo?.isNewUserAvailable == true) "draft" else "published"
            }
        }
        else
        {
            if (surveyInfo?.isNewUserAvailable == true) "draft" else "published"
        }
    }

}
