/*
 * Keeps survey answers in memory for the whole process, in two maps from survey id to question id.
 * One map holds a list of choices per question for checkbox and radio components, and the other
 * holds one text per question for text fields and areas. parseAnswers fills them from a JSON
 * response, and saveSurvey stores both maps of a survey as Java-serialized byte arrays through
 * ToolsManager. loadSurvey reads those bytes back and replaces the survey's entries. clear drops
 * everything, and the getters return the live maps, so changes made by callers show up here.
 */
package com.alsavio.LB_Objects

import android.content.Context
import app.node.SurveyNode
import app.node.WebForm.ComponentType
import app.session.ToolsManager
import app.util.MeetingJsonParser
import app.util.ViewUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutput
import java.io.ObjectOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SurveyAnswerStore {
    private var multiAnswers: HashMap<String, HashMap<Int, ArrayList<String>>> = HashMap()
    private var singleAnswers: HashMap<String, HashMap<Int, String>> = HashMap()

    /**
     * Replaces any earlier answer to the same question; the survey's inner map is created on first
     * use.
     */
    private fun putMultiAnswer(surveyID: String, questionID: Int, values: ArrayList<String>) {
        val answerArray: HashMap<Int, ArrayList<String>> = multiAnswers[surveyID] ?: HashMap()
        answerArray[questionID] = values
        multiAnswers[surveyID] = answerArray
    }

    private fun putSingleAnswer(surveyID: String, questionID: Int, values: String) {
        val answerArray: HashMap<Int, String> = singleAnswers[surveyID] ?: HashMap()
        answerArray[questionID] = values
        singleAnswers[surveyID] = answerArray
    }

    /**
     * Assigns new maps instead of emptying the old ones, so maps already returned by the getters
     * keep their old contents.
     */
    fun clear() {
        multiAnswers = HashMap()
        singleAnswers = HashMap()
    }

    /**
     * In practice this never gives null: a missing survey gets an empty map inserted and returned,
     * which also adds that survey to multiAnswers.
     */
    fun multiAnswersFor(surveyID: String): HashMap<Int, ArrayList<String>>? {
        val answers = multiAnswers[surveyID]
        if (answers != null) {
            return answers
        } else {
            multiAnswers[surveyID] = HashMap()
            return multiAnswers[surveyID]
        }
    }

    /**
     * Same as multiAnswersFor: a missing survey gets an empty map inserted into singleAnswers and
     * returned.
     */
    fun singleAnswersFor(surveyID: String): HashMap<Int, String>? {
        val answers = singleAnswers[surveyID]
        if (answers != null) {
            return answers
        } else {
            singleAnswers[surveyID] = HashMap()
            return singleAnswers[surveyID]
        }
    }

    fun getMultiAnswers(): HashMap<String, HashMap<Int, ArrayList<String>>> {
        return multiAnswers
    }

    fun getSingleAnswers(): HashMap<String, HashMap<Int, String>> {
        return singleAnswers
    }

    /**
     * Each map is restored on its own. If decoding fails, the exception is logged and that
     * survey's existing entry stays as it was; this includes the case where ToolsManager returns
     * no bytes and the null result fails the cast.
     */
    fun loadSurvey(context: Context, surveyID: String) {
        val multiData = ToolsManager.getInstance(context).getSurveyListChoices(surveyID)
        val singleData = ToolsManager.getInstance(context).getSurveyTextChoices(surveyID)
        try {
            multiAnswers[surveyID] = deserialize(multiData) as HashMap<Int, ArrayList<String>>
        } catch (ex: Exception) {
            ViewUtils.logException(ex)
        }
        try {
            singleAnswers[surveyID] = deserialize(singleData) as HashMap<Int, String>
        } catch (ex: Exception) {
            ViewUtils.logException(ex)
        }
    }

    fun saveSurvey(context: Context, surveyID: String) {
        val multiData = multiAnswersFor(surveyID)
        val singleData = singleAnswersFor(surveyID)
        try {
            // A survey missing from either map gets an empty map stored, so both are always
            // saved.
            ToolsManager.getInstance(context).saveSurveyData(
                    surveyID,
                    serialize(multiData!!),
                    serialize(singleData!!)
            )
        } catch (ex: Exception) {
            ViewUtils.logException(ex)
        }
    }

    /**
     * Walks every key of the data object and uses only JSON array values. The key must parse as an
     * integer question id; otherwise Integer.valueOf throws and the key is only logged.
     */
    fun parseAnswers(context: Context, survey: SurveyNode, jsonObject: JSONObject) {
        val webForm = survey.getSurveyInfo()
        val surveyID = MeetingJsonParser.getString2(jsonObject, "nid", true)
        val data = MeetingJsonParser.getJsonObject(jsonObject, "data")!!
        val iterator = data.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value: Any =
                try {
                    data[key]
                } catch (e: JSONException) {
                    continue
                }
            if (value is JSONArray) {
                try {
                    when (webForm!!.findComponentType(key, webForm.components)) {
                        ComponentType.textarea, ComponentType.textfield -> {
                            var answer: String? = null
                            val length = value.length()
                            // Only the last element is kept, so ["a","b"] stores b. An empty array
                            // leaves answer null and the key is skipped, and a non-string element
                            // fails the cast and is logged.
                            for (i in 0 until length) answer = value[i] as String
                            if (answer == null) continue
                            putSingleAnswer(surveyID, Integer.valueOf(key), answer)
                        }
                        ComponentType.checkboxes, ComponentType.radio -> {
                            val answerList = ArrayList<String>()
                            val length = value.length()
                            for (i in 0 until length) answerList.add(value[i] as String)
                            putMultiAnswer(surveyID, Integer.valueOf(key), answerList)
                        }
                        else -> continue
                    }
                    // The whole survey is stored again after each answer is recorded; keys of
                    // other component types skip this save through continue.
                    saveSurvey(context, surveyID)
                } catch (e: Exception) {
                    ViewUtils.logException(e)
                }
            }
        }
    }

    /**
     * Writes the whole map with Java object serialization, and flushes before reading the bytes so
     * that buffered data is included.
     */
    @Throws(IOException::class)
    private fun serialize(`object`: HashMap<*, *>): ByteArray? {
        val arrayOfByte: ByteArray
        val bos = ByteArrayOutputStream()
        val objectOutput: ObjectOutput
        try {
            objectOutput = ObjectOutputStream(bos)
            objectOutput.writeObject(`object`)
            objectOutput.flush()
            arrayOfByte = bos.toByteArray()
        } finally {
            try {
                bos.close()
            } catch (ex: IOException) { // ignore close exception
            }
        }
        return arrayOfByte
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun deserialize(data: ByteArray?): HashMap<*, *>? {
        // Null input gives null; any other bytes must hold a serialized HashMap, or the cast
        // throws.
        if (data == null) return null
        val `in` = ByteArrayInputStream(data)
        val inputStream = ObjectInputStream(`in`)
        return inputStream.readObject() as HashMap<*, *>
    }
}
