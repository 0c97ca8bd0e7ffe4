package com.alsavio.LB_Objects

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.TextPosition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter

class PdfTextSearcher(private val pdfFile: File) {

    /**
     * Find the indices of the occurrences of each of the given strings within searchString
     * @return ArrayList<Integer> containing the indices of all occurrences of the strings of allStrings within searchString
     */
    private fun indexesOf(searchString: String, allStrings: ArrayList<String>): ArrayList<Int>{
        val indices: ArrayList<Int> = ArrayList()
        for( i in 0..allStrings.size - 1) {
            val s = allStrings[i]
            var remaining = searchString
            var count = 0
            // Removes each found occurrence and adds back count * s.length to recover its position
            // in the original text. For "abab" and "ab": 0 first, then 0 in the remaining "ab" at
            // count 1 gives 2.
            while (s.isNotEmpty() && remaining.contains(s)) {
                indices.add(count * s.length + remaining.indexOf(s))
                remaining = remaining.replaceFirst(Regex.escape(s).toRegex(), "")
                ++count
            }
        }
        // Indices are grouped by variant, not sorted; a variant listed twice adds its indices
        // twice.
        return indices
    }

    /**
     * One entry per position, with 0 for a null entry; the list is empty for a null list.
     */
    private fun charWidths(textPositionList: MutableList<TextPosition>?): ArrayList<Float> {
        var charWidthArray: ArrayList<Float> = ArrayList()
        val posEnd = textPositionList?.size ?: 0
        for(i in 0..posEnd - 1){
            var displayWidth: Float = 0F
            val textPosition = textPositionList?.get(i)
            if(textPosition != null){
                displayWidth = textPosition.widthDirAdj
            }
            charWidthArray.add(displayWidth)
        }
        return charWidthArray
    }

    /**
     * Returns 0.0 for an empty list.
     */
    private fun maxFontSize(textPositionList: MutableList<TextPosition>): Double {
        var max = 0.0
        for (textPosition in textPositionList) {
            if (textPosition.heightDir > max) {
                max = textPosition.heightDir.toDouble()
            }
        }
        return max
    }

    /**
     * Adds the widths at [start, start+length) to widthSum. Widths [1,2,3,4], start 1, length 2
     * and widthSum 10 give 15. If start+length is above the list size, widthSum comes back
     * unchanged.
     */
    private fun sumWidthRange(charWidthArray: ArrayList<Float>, start: Int, length: Int, widthSum: Double): Double{
        var summedWidth = widthSum
        val end = start + length
        for(i in start..(end - 1)){
            // Return the value if there is an invalid range
            if(charWidthArray.size < end) return widthSum
            summedWidth += charWidthArray[i]
        }
        return summedWidth
    }

    /**
     * Adds the first length widths to widthSum. Widths [1,2,3,4], length 2 and widthSum 5 give 8.
     * If length is not below the list size, widthSum comes back unchanged.
     */
    private fun sumWidthPrefix(charWidthArray: ArrayList<Float>, length: Int, widthSum: Float): Double{
        var summedWidth = widthSum.toDouble()
        val end = length
        for(i in 0..(end - 1)){
            // Return the value if there is an invalid range
            if(charWidthArray.size <= length) return summedWidth
            summedWidth += charWidthArray[i]
        }
        return summedWidth
    }

    inner class KeyStripper(private val keyString: String, private val document: PDDocument) : com.tom_roush.pdfbox.text.PDFTextStripper(){
        private var matchesByKey: LinkedHashMap<String, ArrayList<Rect2>>? = null

        fun collectMatches(): LinkedHashMap<String, ArrayList<Rect2>> {
            try {
                matchesByKey = LinkedHashMap()
                this.setSortByPosition(true)
                this.setStartPage(0)
                this.setEndPage(document.numberOfPages)
                // The written text is discarded; results come only from matchesByKey, which the writeString
                // override fills.
                val output = ByteArrayOutputStream()
                val stringWriter = OutputStreamWriter(output)
                this.writeText(document, stringWriter)
            } finally {
                // The document is closed even when extraction throws.
                document?.close()
            }
            return matchesByKey ?: LinkedHashMap()
        }

        /**
         * Record the bounds of every match of the keyString within the string.
         * @param string string that contains possible match
         * @param textPositionList text positions of the characters of the given text
         */
        override fun writeString(string: String, textPositionList: MutableList<TextPosition>?) {
            val caseVariants = caseVariants(string, keyString)
            // Only case variants actually present in the string are searched; if none are present,
            // nothing is recorded.
            if(caseVariants.size <= 0) return
            val totalWidth = textPositionList?.get(0)?.xDirAdj
            val matchIndices: ArrayList<Int> = indexesOf(string, caseVariants)
            val pageIndex = currentPageNo - 1
            val rects: ArrayList<Rect2> = ArrayList()
            val charWidthArray: ArrayList<Float> = charWidths(textPositionList)
            // compute the bounds of each match
            for (i in matchIndices) {
                // x starts at the first position's xDirAdj and adds the widths of the characters
                // before the match.
                var x0 = sumWidthPrefix(charWidthArray, i, totalWidth ?: 0F)
                val x1 = sumWidthRange(charWidthArray, i, keyString.length, x0)
                val key_w = x1 - x0;
                // Height and y come from the whole string (largest heightDir, first position's yDirAdj), so
                // all matches in one string share them.
                val maxFont = textPositionList?.let { maxFontSize(it) }
                val key_h = maxFont ?: 0.0
                val y = textPositionList?.get(0)?.yDirAdj?.toDouble() ?: 0.0
                val match = Rect2(x0, y, key_h, key_w, pageIndex)
                rects.add(match)
            }
            // The map is keyed by the text string, not by keyString; the same string met again
            // adds to its earlier list.
            matchesByKey?.getOrPut(string) { ArrayList() }?.addAll(rects)
        }

        private fun caseVariants(text: String, key: String): ArrayList<String> {
            val list: ArrayList<String> = ArrayList()
            if(text.contains(key.lowercase())) list.add(key.lowercase())
            if(text.contains(org.apache.commons.lang3.text.WordUtils.capitalize(key))) list.add(org.apache.commons.lang3.text.WordUtils.capitalize(key))
            if(text.contains(key.uppercase())) list.add(key.uppercase())
            return ArrayList(list.distinct())
        }
    }

    /**
     * Compile a table of string and positions of that string in the document
     * @param key string for which to find occurrences
     * @return LinkedHashMap<String, ArrayList<Rect2>> mapping the given search string
     * to a list of the positions of all occurrences of that string in the given document.
     */
    fun findMatches(key: String): LinkedHashMap<String, ArrayList<Rect2>> {
        val map: LinkedHashMap<String, ArrayList<Rect2>> = LinkedHashMap()
        try {
            val document: PDDocument = PDDocument.load(pdfFile)
            // Strips leading and trailing characters up to ' ', which covers spaces and control
            // characters.
            val trimmed_key = key.trim { it <= ' ' }
            val keyStripper = KeyStripper(trimmed_key, document)
            return keyStripper.collectMatches()
        } catch (localIOException: IOException) {
            localIOException.printStackTrace()
        }
        return map
    }
}
