/*
 * Models a vote node: choices with per-choice counts, proxies given and received, voter weights,
 * and flags for voting and cancelling, plus sums and percentages derived from them. Nodes come
 * from parseList, which reads list-API JSON and takes the related entity from nested
 * "related_entity", or from wrapNodes, which copies a generic LocalNode and runs applyJson on its
 * complete JSON. applyJson is where choices, counts, weights, proxies and status are filled, and
 * the derived getters read only those fields. Most sums treat one choice whose count string isn't
 * an integer as making the whole sum 0.
 */
package app.node

import android.content.Context
import app.meeting.FileDocument
import app.meeting.Meeting2
import app.meeting.Proxy
import app.meeting.Vote
import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date

class VoteNode : LocalNode
{
    private var proxyGiven: Proxy? = null
    private var proxyReceived: ArrayList<Proxy>? = null
    private var details: Meeting2? = null
    private var linked: FileDocument? = null
    private var choices: ArrayList<Vote.Choice>? = null
    private var voteCount = 0
    private var votantCount = 0 // "nb_votants"
    // This field holds the server's totalWeights, and hasExtraWeight compares it with votantCount.
    // It is not what getWeightSum returns.
    private var weightSum = 0 // "totalWeights"
    private var canVote = false
    private var canCancel = false
    private var startDate: Date? = null
    private var voteStatus: String? = null

    // Both start at 1, and applyJson replaces them only with positive values. A missing or zero
    // user_weight or total_weights therefore keeps the previous value.
    private var userWeight: Int = 1
    private var totalWeight: Int = 1
    private var relatedEntityId: String? = null
    private var relatedEntityType: String? = null

    constructor(context: Context, nid: String, title: String, changed: String, canUnfollow: Boolean, author: String)
            : super(context, nid, title, changed, canUnfollow, author, "vote")

    // relatedEntityId and relatedEntityType are taken from "related_entity". The base
    // node keeps the ids from contentNode.
    private constructor(context: Context, relatedEntityId: String?, relatedEntityType: String?, contentNode: ContentNode) : super(context, contentNode.nodeId?: "", contentNode.title?: "", contentNode.changed?: "", contentNode.isNew?: false, contentNode.author?: "", contentNode.type?: "")
    {
        try
        {
            this.relatedEntityId = relatedEntityId
            this.relatedEntityType = relatedEntityType
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }
    }

    // Leaves relatedEntityId and relatedEntityType null. parseList uses it for entries with an
    // empty or missing related id, and wrapNode uses it too.
    private constructor(context: Context, contentNode: ContentNode): super(context, contentNode.nodeId?: "", contentNode.title?: "", contentNode.changed?: "", contentNode.isNew?: false, contentNode.author?: "",
                                                          contentNode.type?: "")

    // A node without a voteStatus, for example before applyJson has run, counts as not started.
    val isNotStarted: Boolean
        get() = if(voteStatus == null) true else voteStatus == "not_started"

    // Voting counts as weighted when the user's weight isn't 1 or the summed weights exceed the
    // voter count. For example, nb_votants 10 with totalWeights 12 is weighted even when
    // userWeight is 1.
    val hasWeightedVoting: Boolean
        get() = userWeight != 1 || hasExtraWeight()

    private fun hasExtraWeight(): Boolean
    {
        return weightSum > votantCount
    }

    // Uses the count status of the last choice whose id matches without regard to case; a
    // non-integer count counts as 0. The division by totalWeight is done in integer arithmetic
    // before conversion, so 3 votes over a total weight of 8 gives 300 / 8 = 37, returned as 37.0.
    // With no choices the result is 0.
    fun getChoicePercent(choice_id: String): Float?
    {
        var percent = 0f

        if (choices != null && choices?.size != 0)
        {
            var votes = 0

            for (c in choices ?: ArrayList<Vote.Choice>())
            {
                if (!ViewUtils.equalsIgnoreCase(choice_id, c.getId())) continue

                val response = c.getCountStatus()
                if (ViewUtils.isInteger(response))
                {
                    votes = c.getCountStatus()?.toInt() ?: 0
                }
            }

            if (totalWeight > 0)
            {
                percent = (votes * 100 / totalWeight).toFloat()
            }
        }

        return percent
    }

    fun getChoices(): ArrayList<Vote.Choice>?
    {
        return choices
    }

    fun getVotantCount(): Int
    {
        return votantCount
    }

    // Integer division of choiceVotesSum by the voter count: 7 votes among 9 votants gives 700 / 9
    // = 77, so 77.0. With no votants the result is 0.
    val participationPercent: Float
        get() {
            val votesCast = choiceVotesSum
            return if(votantCount > 0) (votesCast * 100 / votantCount).toFloat() else 0f
        }

    // Adds up getVotesCount, which readChoices fills from "chweight", for choices whose count
    // status and votes count both parse as integers. Other choices are skipped rather than zeroing
    // the total. This method does not read the weightSum field.
    fun getWeightSum(): Int
    {
        var count: Int = 0

        if (choices != null && choices?.size != 0)
        {
            for (b in choices ?: ArrayList<Vote.Choice>())
            {
                val status = b.getCountStatus()
                if(ViewUtils.isInteger(status))
                {
                    if(ViewUtils.isInteger(b.getVotesCount()))
                    {
                        count += b.getVotesCount()?.toInt() ?: 0
                    }
                }
            }
        }

        return count
    }

    fun getProxyGiven(): Proxy?
    {
        return proxyGiven
    }

    fun getProxyReceived(): ArrayList<Proxy>?
    {
        return proxyReceived
    }

    fun getLinked(): FileDocument?
    {
        return linked
    }

    // Adds up each choice's count status, which readChoices fills from "number_of_user_votes". A
    // single non-integer status makes the result 0: statuses "2", "x", "3" give 0, while "2", "1"
    // give 3.
    val userVotesSum: Int
        get() {
            var result = 0

            if (choices != null && choices?.size != 0)
            {
                for (b in choices ?: ArrayList<Vote.Choice>())
                {
                    val status = b.getCountStatus()
                    if (ViewUtils.isInteger(status))
                    {
                        result += status?.toInt() ?: 0
                    }
                    else
                    {
                        return 0
                    }
                }
            }

            return result
        }

    // Applies the same all-or-nothing rule as userVotesSum to each choice's votes count, which
    // holds "chweight".
    val votesCountSum: Int
        get() {
            var result = 0

            if (choices != null && choices?.size != 0)
            {
                for (b in choices ?: ArrayList<Vote.Choice>())
                {
                    val status = b.getVotesCount()
                    if (ViewUtils.isInteger(status))
                    {
                        result += status?.toInt() ?: 0
                    }
                    else
                    {
                        return 0
                    }
                }
            }

            return result
        }

    fun getTotalWeight(): Int
    {
        return this.totalWeight
    }

    fun getVoteCount(): Int
    {
        return voteCount
    }

    fun getUserWeight(): Int
    {
        return userWeight
    }

    // Computes the same as userVotesSum. participationPercent relies on it, so one uncounted
    // choice makes participation 0.
    val choiceVotesSum: Int
        get() {
            var result = 0

            if (choices != null && choices?.size != 0)
            {
                for (c in choices ?: ArrayList<Vote.Choice>())
                {
                    val status = c.getCountStatus()
                    if (ViewUtils.isInteger(status))
                    {
                        result += status?.toInt() ?: 0
                    }
                    else
                    { // uncounted fragment
                        return 0
                    }
                }
            }

            return result
        }

    fun isCanCancel(): Boolean
    {
        return canCancel
    }

    fun isCanVote(): Boolean
    {
        return canVote
    }

    fun setLinked(linked: FileDocument?)
    {
        this.linked = linked
    }

    fun setDetails(details: Meeting2?)
    {
        this.details = details
    }

    fun getRelatedEntityId(): String?
    {
        return this.relatedEntityId
    }

    fun getRelatedEntityType(): String?
    {
        return this.relatedEntityType
    }

    fun getDetails(): Meeting2?
    {
        return this.details
    }

    companion object
    {
        fun findByNid(nodeArrayList: ArrayList<VoteNode>, nidToSearch: String): VoteNode?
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

        // A null input gives an empty list rather than null. Each node is rebuilt through
        // wrapNode, keeping the input order.
        fun wrapNodes(context: Context, nodes: ArrayList<LocalNode>?): ArrayList<VoteNode>
        {
            if(nodes == null) return ArrayList()

            val result = ArrayList<VoteNode>()

            for(node in nodes)
            {
                val extendedNode = wrapNode(context, node)
                result.add(extendedNode)
            }

            return result
        }

        // A null input gives null and non-object entries are skipped. Each entry becomes a
        // ContentNode of type "vote" before the VoteNode is built. On a JSONException the error is
        // logged and the votes parsed so far are returned.
        fun parseList(context: Context, jsonString: String?): ArrayList<VoteNode>?
        {
            if(jsonString == null) return null

            val result = ArrayList<VoteNode>()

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
                            val section: JSONObject      = genericSection
                            val relatedVoteId: String?   = MeetingJsonParser.getNestedString(section, arrayOf("related_entity", "entity_id", "value"))
                            val relatedVoteType: String? = MeetingJsonParser.getNestedString(section, arrayOf("related_entity", "entity_type", "value"))

                            // An empty or missing related entity id is treated like an absent one,
                            // leaving relatedEntityId and relatedEntityType null.
                            val voteObject: VoteNode    = if(relatedVoteId.isNullOrEmpty()) VoteNode(
                                context, ContentNode(context, section, "", "vote"))
                            else VoteNode(
                                context, relatedVoteId, relatedVoteType, ContentNode(context, section, "", "vote"))

                            result.add(voteObject)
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

        // After the base fields are copied, applyJson on the source's complete JSON fills choices,
        // counts, weights and proxies, and parseFiles reads the source's commentsJson.
        private fun wrapNode(context: Context, simpleNode: LocalNode): VoteNode
        {
            val baseNode    = ContentNode(simpleNode, "")
            val targetNode  = VoteNode(context, baseNode)

            targetNode.applyJson( simpleNode.completeJson )
            targetNode.parseFiles( simpleNode.commentsJson ?: "" )

            return targetNode
        }

        // Each key of the "choice" object whose value is itself an object becomes one Vote.Choice.
        // Other values, and keys whose lookup throws, are skipped.
        private fun readChoices(json: JSONObject?): ArrayList<Vote.Choice>
        {
            if (json == null)
            {
                return ArrayList()
            }

            val list = ArrayList<Vote.Choice>()
            val i: MutableIterator<String> = json.keys()
            var c: JSONObject?

            while (i.hasNext())
            {
                val key = i.next()
                var value: Any? = null
                try
                {
                    value = json.get(key)
                }
                catch (e: JSONException)
                {
                }

                if (value is JSONObject)
                {
                    c = value

                    val chid = MeetingJsonParser.getString2(c, "chid", true)
                    val chtext = MeetingJsonParser.getString2(c, "chtext", true)
                    val weight = MeetingJsonParser.getString2(c, "weight", true)
                    val chvotes = MeetingJsonParser.getString2(c, "chvotes", true)
                    val chweight = MeetingJsonParser.getString2(c, "chweight", true)
                    val uservotes = MeetingJsonParser.getString2(c, "number_of_user_votes", true)

                    // The fields are stored crosswise: chvotes becomes the label, chweight the
                    // votes count, and number_of_user_votes the count status. These are the values
                    // the sums and percentages read.
                    val choice = Vote.Choice(chid, chtext, weight)
                    choice.setLabel(chvotes)
                    choice.setVotesCount(chweight)
                    choice.setCountStatus(uservotes)

                    list.add(choice)
                }
            }

            return list
        }
    }


    // Reads all values first and assigns them afterwards. Each call overwrites choices, counts,
    // flags, start date, voteStatus and weightSum.
    override fun applyJson(json: JSONObject?)
    {
        super.applyJson(json)

        val choice = MeetingJsonParser.getJsonObject(json, "choice")

        val choices = readChoices(choice)
        val count = MeetingJsonParser.getInt(json, "vote")
        val nb_votants = MeetingJsonParser.getInt(json, "nb_votants")
        val totalWeights = MeetingJsonParser.getInt(json, "totalWeights")
        val allowvotes = MeetingJsonParser.getBoolean(json, "allowvotes")
        val canVote = MeetingJsonParser.getBoolean(json, "canVote")
        val canCancel = MeetingJsonParser.getBoolean(json, "canCancel")
        val startDateString = MeetingJsonParser.getString2(json, "start_date", true)
        val voteStatus = MeetingJsonParser.getString2(json, "voteStatus", true)

        val user_weight_value = MeetingJsonParser.getInt(json, "user_weight")
        if(user_weight_value > 0) userWeight = user_weight_value 

        val total_weights_value = MeetingJsonParser.getInt(json, "total_weights")
        if(total_weights_value > 0) totalWeight = total_weights_value

        val proxy = MeetingJsonParser.getJsonObject(json, "proxy")


        val given = MeetingJsonParser.getJsonArray(proxy, "given")
        val received = MeetingJsonParser.getJsonArray(proxy, "received")


        // proxyGiven is reset first, so a response without given proxies clears an earlier one.
        // Only the first given entry is kept, with the "receiver" role.
        proxyGiven = null
        if (given.length() > 0)
        {
            val p: JSONObject = given.getJSONObject(0)
            proxyGiven = Proxy(p, "receiver")
        }

        // A fresh list is built on each call, with one Proxy per received entry in the "giver"
        // role.
        proxyReceived = ArrayList()
        if (received.length() > 0)
        {
            var i = 0
            val l = received.length()
            while (i < l)
            {
                val p = received.getJSONObject(i)

                proxyReceived?.add(Proxy(p, "giver"))
                i++
            }
        }

        this.choices = choices
        voteCount = count
        votantCount = nb_votants
        this.canVote = canVote
        this.canCancel = canCancel
        // A start date of "0" means no date and gives null. Any other string is passed to
        // ViewUtils.parseTimestampToDate.
        startDate = if (startDateString != "0") ViewUtils.parseTimestampToDate(startDateString) else null

        this.voteStatus = voteStatus
        this.weightSum  = totalWeights
    }

}
