/*
 * Holds a comment as author, date, text and a "new" flag, and turns a JSON array string into a
 * list of them. Each array object supplies "name", "changed" and "new". The text comes from the
 * first entry of comment_body.und, with line breaks stripped.
 */
package app.node

import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONObject

open class Comment(val author: String, val date: String, val content: String, val isNew: Boolean) {

    companion object {

        /**
         * Null input gives an empty list, and non-object elements are skipped. Any exception is
         * logged and ends the loop, returning the comments parsed before it.
         */
        fun parse(jsonArray : String?) : ArrayList<Comment> {

            if (jsonArray == null)
                return ArrayList()

            val retList = ArrayList<Comment>()

            try {

                val array = JSONArray(jsonArray)

                for (i in 0 until array.length()) {

                    val item = array.get(i)

                    if (item !is JSONObject) {
                        continue
                    }

                    val parser = MeetingJsonParser

                    val name = parser.getString2(item, "name", true)
                    val changed = parser.getString2(item, "changed", true)
                    // Only a "new" value of exactly 1 marks the comment as new.
                    val new = parser.getInt(item, "new") == 1

                    val comment_body = parser.getJsonObject(item, "comment_body")

                    // Stays "" when comment_body has no "und" array or it is empty. Otherwise
                    // safe_value loses every "\n", so "a\nb" becomes "ab".
                    var commentText = ""
                    val und_array = parser.getJsonArray(comment_body, "und")
                    if (und_array != null && und_array.length() > 0) {
                        // A first entry that is not a JSONObject throws ClassCastException here,
                        // which the outer catch logs, stopping the parse of later items.
                        val und = und_array.get(0) as JSONObject
                        val safeValue = parser.getString2(und, "safe_value", false)
                        commentText = safeValue.replace("\n", "")
                    }

                    retList.add(Comment(name, changed, commentText, new))
                }
            }
            catch (e : Exception){
                ViewUtils.logException(e)
            }

            return retList

        }


    }

}
