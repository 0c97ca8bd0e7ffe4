/*
 * Models one meeting vote parsed from JSON: the question, the choices, per-choice result counts,
 * the user's current choice and proxy delegations. Factory.create returns null for null input and
 * otherwise runs the private constructor. Its init block reads the scalar fields, parses choices
 * and results, sorts choices by weight only when their weights pass isValidChoiceSet, and sorts
 * results by numeric choice id. After the user votes, applyVoteResponse replaces the open state,
 * permissions, results and user choice. Percentages, totals and the icon are recomputed on each
 * call from the current results and flags instead of being stored.
 */
package app.meeting

import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

class Vote private constructor (json: JSONObject, meetingNid: String) {

    fun setMeetingNid (value: String) { this.meetingNid = value }

    fun setUserChoice (value: String) { this.userChoice = value }

    private fun setResults(list: ArrayList<ChoiceResult>?) {
        // Sorts by numeric choice id before storing, e.g. ids "3","1","2" become "1","2","3".
        // Every id must parse as an integer, or Integer.valueOf throws NumberFormatException.
        Collections.sort(list,  fun(choiceResult: ChoiceResult?, t2: ChoiceResult?): Int {
            return Integer.valueOf(choiceResult!!.getChoiceId()).toInt() -
                    Integer.valueOf(t2!!.getChoiceId())
        })
        this.results = list
    }

    private var meetingNid: String
    /**
     * Keeps the meeting nid given at construction; setMeetingNid changes only meetingNid.
     */
    private var originalMeetingNid: String
    private val nid: String
    private val question: String
    private var userChoice: String
    private val endDate: String
    /**
     * Compared against the literal "open" in computeIcon; any other value counts as closed.
     */
    private var isOpen: String
    private var canVote: Boolean
    private var canCancel: Boolean
    /**
     * Read from nb_votants; used as the denominator of votePercentage.
     */
    private val totalVoters: Int
    private var proxyGiven: Proxy? = null
    private var proxyReceived: ArrayList<Proxy>? = null
    private val choices: ArrayList<Choice>
    private var results: ArrayList<ChoiceResult>? = null

    enum class VoteIcon {
        IconQuestionMark, IconCheck
    }

    /**
     * Matches the result id case-insensitively, and a later match overwrites an earlier one.
     * Non-integer counts are ignored, and the division is integer division before the float
     * conversion: 2 votes out of 3 total gives 200 / 3 = 66, so 66.0. Returns 0 when there are no
     * choices or no votes.
     */
    fun getPercentage(choiceId: String): Float {
        var percentage = 0.0f
        var choiceVotes = 0
        if (choices.size != 0) {
            for (result in results ?: ArrayList()) {
                if (ViewUtils.equalsIgnoreCase(choiceId, result.getChoiceId())) {
                    if (ViewUtils.isInteger(result.getNumber())) {
                        choiceVotes = Integer.valueOf(result.getNumber())
                    }
                }
            }
            val totalVotes = totalVotes
            if (totalVotes > 0) {
                percentage = (choiceVotes * 100 / totalVotes).toFloat()
            }
        }
        return percentage
    }

    fun hasResults(): Boolean {
        return ViewUtils.isNotEmpty(results)
    }

    fun getResults(): ArrayList<ChoiceResult>? {
        return results
    }

    fun getChoices(): ArrayList<Choice> {
        return choices
    }

    fun getMeetingNid(): String {
        return meetingNid
    }

    /**
     * Share of voters who cast a vote, truncated by integer division: 7 votes with 9 voters gives
     * 700 / 9 = 77, so 77.0. Returns 0 when totalVoters is 0 or less.
     */
    val votePercentage: Float
        get() {
            val totalVotes = totalVotes
            return if (totalVoters > 0) {
                (totalVotes * 100 / totalVoters).toFloat()
            } else 0f
        }

    /**
     * Sums every integer count in results and skips non-integer strings. Gives 0 when the choice
     * list is empty, even if results exist.
     */
    val totalVotes: Int
        get() {
            var num = 0
            if (choices.size != 0) {
                for (result in results ?: ArrayList()) {
                    val choiceVote: String = result.getNumber()
                    if (ViewUtils.isInteger(choiceVote)) {
                        num += choiceVote.toInt()
                    }
                }
            }
            return num
        }

    fun getProxyGiven(): Proxy? {
        return proxyGiven
    }

    fun getProxyReceived(): ArrayList<Proxy>? {
        return proxyReceived
    }

    /**
     * Uses exact, case-sensitive id equality, unlike getPercentage; returns "" when no choice
     * matches.
     */
    fun getChoiceText(resultChoiceId: String): String {
        var str = ""
        for (choice in choices) {
            if (choice.getId() == resultChoiceId) {
                str = choice.getText()
                break
            }
        }
        return str
    }

    class ChoiceResult constructor(choiceId: String, choiceNumber: String) {
        private val choiceId: String
        private val number: String

        fun getChoiceId(): String {
            return choiceId
        }

        fun getNumber(): String {
            return number
        }

        init {
            this.choiceId = choiceId
            number = choiceNumber
        }
    }

    /**
     * label, votesCount and countStatus start empty and change only through their setters.
     */
    class Choice constructor(choiceId: String, choiceText: String, choiceWeight: String?) {
        private val id: String
        private val text: String
        private val weight: String?
        private var label: String = ""
        private var votesCount: String = ""
        val votes: Int
            get() {
                // Both strings must be integers: countStatus "1" with votesCount "4" gives 4,
                // while countStatus "" gives 0 whatever the count is.
                return if (ViewUtils.isInteger(countStatus) && ViewUtils.isInteger(votesCount)) {
                    votesCount.toInt()
                } else 0
            }

        fun getId(): String {
            return id
        }

        fun getText(): String {
            return text
        }

        fun getWeight(): String? {
            return weight
        }

        fun getVotesCount(): String {
            return votesCount
        }

        fun getCountStatus(): String {
            return countStatus
        }

        private var countStatus: String = ""

        fun setLabel(value: String) {
            this.label = value
        }

        fun setVotesCount(value: String) {
            this.votesCount = value
        }

        fun setCountStatus(value: String) {
            this.countStatus = value
        }

        init {
            id = choiceId
            text = choiceText
            weight = choiceWeight
        }
    }

    fun getEndDate(): String? { return endDate }

    fun getNid(): String? { return nid }

    fun getQuestion(): String? { return question }

    fun canVote(): Boolean {
        return canVote
    }

    fun getUserChoice(): String? { return userChoice }

    fun getIcon(): VoteIcon { return computeIcon() }

    fun canCancel(): Boolean {
        return canCancel
    }

    private fun hasUserChoice(): Boolean {
        // Both an empty string and the literal text "null" mean no choice.
        return userChoice != "" && userChoice != "null"
    }

    // Question mark only while the vote is open, the user has not chosen yet and can vote or results exist
    private fun computeIcon(): VoteIcon {
        var icon: VoteIcon = VoteIcon.IconQuestionMark
        val hasResults: Boolean = hasResults()
        val hasUserChoice: Boolean = hasUserChoice()
        // When the user cannot vote and there are no results, canVoteOrHasResults is false, which forces the check
        // icon.
        val canVoteOrHasResults = if (!canVote) hasResults else true
        if (!(isOpen == "open") || hasUserChoice || !canVoteOrHasResults) {
            icon = VoteIcon.IconCheck
        }
        return icon
    }

    companion object Factory {

        /**
         * A null array gives an empty list. An element whose fields throw JSONException is skipped
         * rather than ending the parse.
         */
        private fun parseChoiceList(array: JSONArray?): ArrayList<Choice> {
            val list = ArrayList<Choice>()
            var choice: Choice
            if (array == null) {
                return list
            }
            val length = array.length()
            if (length > 0) {
                var i: Int = 0
                do {
                    try {
                        // The index advances inside get, so a skipped element still moves the loop
                        // forward and it stops after length elements.
                        val jsonObject: JSONObject = array.get(i++) as JSONObject
                        val id: String = MeetingJsonParser.getString2(jsonObject, "choice_id", true)!!
                        val text: String = MeetingJsonParser.getString2(jsonObject, "choice_text", true)!!
                        val weight: String? = MeetingJsonParser.getString2(jsonObject, "choice_weight", true)
                        choice =
                            Choice(id, text, weight)
                        list.add(choice)
                        continue
                    } catch (unused: JSONException) {
                        continue
                    }
                } while (i < length)
            }
            return list
        }

        /**
         * Each key of vote_results whose value is a JSON String becomes ChoiceResult(key, value).
         * Other value types are skipped, e.g. {"1":"4","2":5} gives only ("1","4"). Order follows
         * key iteration until the caller sorts.
         */
        private fun parseResultMap(json: JSONObject?): ArrayList<ChoiceResult> {
            val list = ArrayList<ChoiceResult>()
            if (json == null) {
                return list
            }
            val keys = json.keys()
            while (keys.hasNext()) {
                val str: String = keys.next()
                try {
                    val obj: Any? = json.get(str)
                    if (obj is String) {
                        list.add(
                            ChoiceResult(str, obj)
                        )
                    }
                } catch (unused: JSONException) {
                }
            }
            return list
        }

        /**
         * Returns null only for null input; any other object goes to the constructor.
         */
        fun create(json: JSONObject?, meetingNid: String): Vote? {
            if (json == null) {
                return null
            } else {
                return Vote(json, meetingNid)
            }
        }

        fun applyVoteResponse(vote: Vote, response: String, choiceNid: String) {
            try {
                // All parsing happens before any field is written, so malformed response text
                // throws here and leaves the vote unchanged.
                val json = JSONObject(response)
                val isOpen = MeetingJsonParser.getString2(json, "vote_is_open", true)
                val canVote = MeetingJsonParser.getBoolean(json, "vote_user_can_vote")
                val canCancel = MeetingJsonParser.getBoolean(json, "vote_user_can_cancel")
                val list = parseResultMap(
                    MeetingJsonParser.getJsonObject(
                    json,
                    "vote_results"
                ))
                vote.isOpen = isOpen
                vote.canVote = canVote
                vote.canCancel = canCancel
                vote.setResults(list)
                // The user choice comes from the caller's choiceNid argument, not from the
                // response.
                vote.setUserChoice(choiceNid)
            } catch (unused: JSONException) {
            }
        }
    }

    init {
        this.meetingNid = meetingNid
        originalMeetingNid = meetingNid
        // Scalar fields come first; totalVoters is read from nb_votants.
        nid = MeetingJsonParser.getString2(json, "vote_nid", true)!!
        question = MeetingJsonParser.getString2(json, "vote_question", true)!!
        userChoice = MeetingJsonParser.getString2(json, "vote_user_choice", true)!!
        endDate = MeetingJsonParser.getString2(json, "vote_end_date", true)!!
        isOpen = MeetingJsonParser.getString2(json, "vote_is_open", true)!!
        canVote = MeetingJsonParser.getBoolean(json, "vote_user_can_vote")
        canCancel = MeetingJsonParser.getBoolean(json, "vote_user_can_cancel")
        totalVoters = MeetingJsonParser.getInt(json, "nb_votants")
        val jsonArray = MeetingJsonParser.getJsonArray(json, "vote_choices")
        val jsonObject = MeetingJsonParser.getJsonObject(json, "vote_results")
        val list1 = parseChoiceList(jsonArray)
        val list2 = parseResultMap(jsonObject)
        // Choices keep their JSON order unless their weights pass isValidChoiceSet.
        if (isValidChoiceSet(list1)) {
            sortChoicesByWeight(list1)
        }
        val jsonObject2 = MeetingJsonParser.getJsonObject(json, "proxy")
        val jsonArray2 = MeetingJsonParser.getJsonArray(jsonObject2, "given")
        val jsonArray3 = MeetingJsonParser.getJsonArray(jsonObject2, "received")
        // Only the first entry of proxy.given is kept, as proxyGiven built with the role string
        // "receiver".
        val length = jsonArray2!!.length()
        var str2: String
        var i = 0
        if (length > 0) {
            val jsonObject3 = jsonArray2.getJSONObject(0)
            str2 = "receiver"
            proxyGiven = Proxy(jsonObject3, str2)
        }
        if (jsonArray3.length() > 0) {
            proxyReceived = java.util.ArrayList()
            val length2 = jsonArray3.length()
            if (length2 > 0) {
                do {
                    // i is incremented before the read, so i - 1 visits indexes 0 through length2
                    // - 1, each becoming a Proxy built with "giver".
                    i++
                    if (proxyReceived != null) {
                        val jso = jsonArray3.getJSONObject(i - 1)
                        str2 = "giver"
                        proxyReceived!!.add(Proxy(jso, str2))
                    }
                } while (i < length2)
            }
        }

        choices = list1
        // Results get the same numeric id order as setResults applies later in applyVoteResponse.
        Collections.sort(
            list2,
            fun(
                    choiceResult: ChoiceResult,
                    t2: ChoiceResult
            ): Int {
                return Integer.valueOf(
                    choiceResult.getChoiceId()
                ).toInt() - Integer.valueOf(
                    t2.getChoiceId()
                )
            })
        results = list2
    }

    /**
     * Returns false when more than one choice lacks an integer weight, or when two choices share
     * the same weight string. Examples: "1","2",null is valid; "1","1" is not; null,"x" is not.
     */
    private fun isValidChoiceSet(list: ArrayList<Choice>?): Boolean {
        var i = 0
        for (choice in list ?: ArrayList()) {
            if (choice.getWeight() == null || !ViewUtils.isInteger(choice.getWeight()!!)) {
                i++
            } else if (list!!.count { it.getWeight() == choice.getWeight() } > 1) {
                return false
            }
            if (i > 1) {
                return false
            }
        }
        return true
    }

    private fun sortChoicesByWeight(list: ArrayList<Choice>?) {
        // Missing or non-numeric weights sort last as Int.MAX_VALUE, and compareTo avoids overflow
        // from subtraction. Example: "2", null, "1" becomes "1", "2", null.
        Collections.sort(list, fun(b1: Choice, b2: Choice): Int {
            val int1 = b1.getWeight()?.toIntOrNull() ?: Int.MAX_VALUE
            val int2 = b2.getWeight()?.toIntOrNull() ?: Int.MAX_VALUE
            return int1.compareTo(int2)
        })
    }
}
