/*
 * Parses a JSON array of signatures into SignatureImage objects that hold the sign id and image
 * string. Page, width, position and bitmap start at zero or null and are filled in later by other
 * code.
 */
package app.meeting

import android.graphics.Bitmap
import app.util.MeetingJsonParser
import app.util.ViewUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class SignatureImage private constructor(parser: JSONObject) {
    val signId: Int? = MeetingJsonParser.getInt(parser, "sign_id")
    val signImage = MeetingJsonParser.getString2(parser, "sign_image", true)
    var page = 0
    var width = 0.0
    var left = 0.0
    var top = 0.0
    var bitmap: Bitmap? = null

    fun hasBitmap(): Boolean {
        return bitmap != null
    }

    companion object SignatureParser{
        /**
         * A JSONException is logged, and the signatures parsed so far are returned. The list is
         * empty if the array itself is invalid.
         */
        fun parseSignatures(response: String): ArrayList<SignatureImage> {
            val list = ArrayList<SignatureImage>()
            try {
                val rootJson = JSONArray(response)
                for (position in 0 until rootJson.length()) {
                    list.add(SignatureImage(rootJson[position] as JSONObject))
                }
            } catch (e: JSONException) {
                ViewUtils.logException(e)
            }
            return list
        }
    }
}
