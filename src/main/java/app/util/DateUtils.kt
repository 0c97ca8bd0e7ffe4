/*
 * Converts between Unix-second strings, Date objects and display strings, and answers day and age
 * comparisons. Unix values arrive as decimal strings of seconds: the unixStringTo* helpers
 * multiply by 1000 into a Date, and dateToUnixString divides back. Free text goes through
 * parseDate, which tries DATE_PATTERNS in order and falls back to the current time, so
 * filterByDate and dateStringToUnix always get a Date. The formatters that take a Context read the
 * locale from it, while formatDate and formatDateLocalized use the JVM default locale.
 */
package app.util

import android.content.Context
import android.text.format.DateFormat
import app.meeting.Meeting
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * Integer division drops partial days, so instants 47 hours apart give 1, and an end before
     * the start gives a negative or zero count.
     */
    private fun daysBetween(startDate: Date, endDate: Date): Long {
        val diff = endDate.time - startDate.time
        return diff / (1000 * 60 * 60 * 24)
    }

    private fun secondsToDate(seconds: Long): Date {
        val milliseconds = seconds * 1000
        return Date(milliseconds)
    }

    private fun floatSecondsToDate(seconds: Float): Date {
        return try {
            // The fraction is dropped before scaling, so 1.9f becomes 1000 ms.
            val milliseconds = seconds.toLong() * 1000
            Date(milliseconds)
        } catch (e: Exception) {
            Date()
        }
    }

    /**
     * Compares year and day-of-year in the default time zone, so 08:00 and 23:59 on the same local
     * date match, while 23:59 and 00:01 the next day do not.
     */
    fun isSameDay(date1: Date, date2: Date): Boolean {
        val firstCal1 = Calendar.getInstance()
        val secondCal2 = Calendar.getInstance()
        firstCal1.time = date1
        secondCal2.time = date2

        return firstCal1.get(Calendar.YEAR) == secondCal2.get(Calendar.YEAR) &&
                firstCal1.get(Calendar.DAY_OF_YEAR) ==
                secondCal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * elapsedSeconds is read as an absolute Unix time in seconds, not a duration: with now at
     * 10,000 and input 8,000 the difference is 2000 > 1800, so the result is true.
     */
    fun isSyncStale(elapsedSeconds: Float): Boolean {
        val currentUnixTimeFloat: Float = (Date().time / 1000).toFloat()
        val difference: Float = currentUnixTimeFloat - elapsedSeconds

        ViewUtils.logEvent("shouldReSynchronizeData", "Difference is : " + currentUnixTimeFloat + " - " + elapsedSeconds + " = " + difference)

        // 1800 seconds = 30 minutes
        return difference > 1800.0f
    }

    fun isOlderThanEighteenMonths(contentDate: Date): Boolean {
        val calendar = Calendar.getInstance()
        // Calendar subtracts 18 calendar months, so month lengths are respected; a date exactly at
        // that instant is not before it and returns false.
        calendar.add(Calendar.MONTH, -18)
        return contentDate.before(calendar.time)
    }

    fun hasElapsedDays(comparedDate: Date, elapsedDays: Int): Boolean {
        val currentDates = Date(System.currentTimeMillis())

        ViewUtils.logEvent("ShowDates", "CurrentDates = $currentDates comparedDate = $comparedDate datesDiff = ${daysBetween(comparedDate, currentDates)}")

        // Only whole 24-hour spans count: a date 2 days 23 hours ago with elapsedDays 3 gives
        // false, and with elapsedDays 0 even a date 10 hours ahead gives true, because -10 hours
        // truncates to 0.
        return daysBetween(comparedDate, currentDates) >= elapsedDays
    }

    fun formatTimestampString(context: Context, timeStamp: String): String {
        // A non-numeric timestamp becomes the current time, so the result is never empty.
        val date: Date = unixStringToDate(timeStamp)

        return formatDateTime(context, date)
    }

    fun formatDateTime(context: Context, date: Date): String {
        // French gets day-first 24-hour output and every other language gets year-first 12-hour
        // output with an AM/PM marker. Month and marker symbols still come from the default
        // locale, not from the Context.
        val dateFormat: SimpleDateFormat = if (getCurrentLocale(context).language == "fr") {
            SimpleDateFormat("dd-MM-yyyy HH:mm")
        } else {
            SimpleDateFormat("yyyy-MM-dd hh:mm aa")
        }

        return dateFormat.format(date)
    }

    fun formatTime(context: Context, date: Date): String {
        // Follows the device's 12/24-hour setting for this Context.
        val dateFormat: java.text.DateFormat = DateFormat.getTimeFormat(context)

        return dateFormat.format(date)
    }

    fun formatUnixTime(context: Context, unix_time: String): String {
        var displayDateTime = ""
        // Unlike formatTimestampString, invalid input returns an empty string here instead of the
        // current time.
        if (ViewUtils.isLong(unix_time)) {
            val timestamp_long = unix_time.toLong()
            displayDateTime = formatUnixDateTime(context, timestamp_long)
        }

        return displayDateTime
    }

    fun formatUnixDate(context: Context, unix_time: String): String {
        val date: Date = unixStringToDate(unix_time)

        // Non-numeric input shows today's date, in the device's date format setting.
        val dateFormat = DateFormat.getDateFormat(context)
        return dateFormat.format(date)
    }

    fun formatUnixDateTime(context: Context, seconds: Long): String {
        val date: Date = secondsToDate(seconds)

        // Repeats the two patterns of formatDateTime, so a change to one pattern set must be made
        // in both.
        val dateFormat: SimpleDateFormat = if (getCurrentLocale(context).language == "fr") {
            SimpleDateFormat("dd-MM-yyyy HH:mm")
        } else {
            SimpleDateFormat("yyyy-MM-dd hh:mm aa")
        }

        return dateFormat.format(date)
    }

    fun formatUnixDateTimeShort(context: Context, seconds: Long): String {
        val date: Date = secondsToDate(seconds)

        val dateFormat: java.text.DateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, getCurrentLocale(context))

        return dateFormat.format(date)
    }

    fun formatDateTimeShort(context: Context, date: Date): String {
        val dateFormat: java.text.DateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, getCurrentLocale(context))

        return dateFormat.format(date)
    }

    fun formatDateTimeMedium(context: Context, date: Date): String {
        // Despite the name, the date part uses LONG style and only the time part uses MEDIUM.
        val dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.MEDIUM, getCurrentLocale(context))
        return dateFormat.format(date)
    }

    fun formatDateMedium(context: Context, date: Date): String {
        val dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, getCurrentLocale(context))
        return dateFormat.format(date)
    }

    fun formatDateTimeStyled(context: Context, date: Date, dateStyle: Int, timeStyle: Int): String {
        return try {
            // getDateTimeInstance throws for style values outside FULL to SHORT (0 to 3); the
            // catch falls back to SHORT/SHORT, so any Int pair produces output.
            val dateFormat = java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle, getCurrentLocale(context))
            dateFormat.format(date)
        } catch (ex: Exception) {
            val defaultDateFormat: java.text.DateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, getCurrentLocale(context))

            defaultDateFormat.format(date)
        }
    }

    fun unixStringToDateOrNow(unixString: String?): Date {
        return if (ViewUtils.isLong(unixString)) {
            // The string is read as seconds and scaled to milliseconds; the !! requires that
            // isLong never accept null.
            val milliseconds = unixString!!.toLong() * 1000

            Date(milliseconds)
        } else {
            val defaultTimestamp: Date = Date()

            defaultTimestamp
        }
    }

    fun unixStringToDateOrNull(time_stamp_string: String): Date? {
        return if (ViewUtils.isLong(time_stamp_string)) {
            // Returns null rather than the current time for non-numeric input, so callers can tell
            // a missing value apart; "90" becomes Date(90000).
            val time = (time_stamp_string.toLong()) * 1000

            Date(time)
        } else {
            null
        }
    }

    fun unixStringToDate(time_stamp_string: String): Date {
        return if (ViewUtils.isLong(time_stamp_string)) {
            // "60" gives 60,000 ms, one minute after the epoch, and anything non-numeric gives the
            // current time.
            val time = (time_stamp_string.toLong()) * 1000

            Date(time)
        } else {
            val defaultTimestamp: Date = Date()

            defaultTimestamp
        }
    }

    fun formatFloatTimestamp(context: Context, seconds: Float): String {
        val date: Date = floatSecondsToDate(seconds)

        return formatDateTime(context, date)
    }

    fun parseDate(dateString: String?): Date {
        if (dateString == null)
            return Date()

        // The first pattern that consumes the whole string wins, so order matters: text with an
        // AM/PM marker fails the full-length check for the earlier patterns and only the last one
        // matches it. Lenient mode is off, so out-of-range fields such as month 13 are rejected
        // instead of rolled over.
        for (pattern in DATE_PATTERNS) {
            try {
                val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
                dateFormat.isLenient = false
                val pos = ParsePosition(0)
                val date = dateFormat.parse(dateString, pos)

                // As SimpleDateFormat doesn't throw Exception to not take in accounts garbage symbols
                // we have to consider that the format has been recognized if the parser is at the end of the string
                if (pos.index == dateString.length)
                    return date ?: Date()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return Date()
    }

    fun formatDate(date: Date, dateFormat: String): String {
        // Uses the default locale; an invalid pattern throws IllegalArgumentException.
        val simpleDateFormat = SimpleDateFormat(dateFormat)
        return simpleDateFormat.format(date)
    }

    /*----------  Calendar methods  ----------*/
    //=======Calendar methods======//
    fun formatDateLocalized(date: Date): String {
        val locale = Locale.getDefault() // Gets locale
        val language = locale.language // just language, no region
        // French omits the period after the abbreviated month that other languages get.
        val pattern = if (language == "fr") "dd MMM yyyy" else "dd MMM. yyyy"
        return formatDate(date, pattern)
    }

    fun filterByDate(meetingsList: ArrayList<Meeting>?, date: Date): ArrayList<Meeting> {
        var finalMeetingCalendarList = ArrayList<Meeting>()
        val dtf = SimpleDateFormat("yyyy-MM-dd")
        val date_string = dtf.format(date)
        meetingsList?.let {
            for (i in 0 until it.size) {
                // Each meeting's getLocalNote text goes through parseDate and is compared by
                // yyyy-MM-dd in the default time zone. Unparsable notes become now, so they match
                // when date is today. A null list yields an empty list.
                if (dtf.format(parseDate(it[i].getLocalNote())) == date_string) {
                    finalMeetingCalendarList.add(it[i])
                }
            }
        }

        return finalMeetingCalendarList
    }

    fun getDatesBetween(start_date_string : Date, end_date_string : Date): ArrayList<String> {
        val dates = ArrayList<String>()
        val calendar: Calendar = Calendar.getInstance()
        // Produces one entry per day from start to end inclusive, keeping start's time of day:
        // start at 09:00 on day 1 and end at 08:00 on day 3 give days 1 and 2, because day 3 at
        // 09:00 is after end. If end is before start, the list is empty.
        fillDateList(dates, calendar, start_date_string, end_date_string)

        return dates
    }

    private fun fillDateList(dates : ArrayList<String>, calendar : Calendar, start_date_string : Date, end_date_string : Date) {
        calendar.time = start_date_string
        while(!calendar.time.after(end_date_string)) {
            val currentDate = calendar.time
            val dateString: String = SimpleDateFormat("dd/MM/yyyy - HH:mm").format(currentDate)
            dates.add(dateString)
            calendar.add(Calendar.DATE, 1)
        }
    }

    //this method makes sure the time of the date is set to 00:00:00.000
    fun createDate(year : Int, month : Int, day : Int) : Date {
        val calendar : Calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        // month is zero-based, as Calendar.MONTH expects, and out-of-range values roll over
        // because Calendar is lenient by default, so month 12 becomes January of the next year.
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar.time
    }

    /*----------  Locale methods  ----------*/
    //=======Locale methods======//
    fun getCurrentLocale(context: Context): Locale {
        // Reads the locale of this Context's resource configuration, so a Context with an
        // overridden configuration yields its own locale.
        return context.resources.configuration.locale
    }


    /*----------  Component getting methods  ----------*/
    fun getYear(date: Date?): Int {
        if (date == null) {
            // 0 is returned both for null and for non-numeric text.
            return 0
        }

        val yearAsString = DateFormat.format("yyyy", date) as String

        return if (ViewUtils.isInteger(yearAsString)) {
            Integer.parseInt(yearAsString)
        } else {
            0
        }
    }

    fun getMonth(date: Date?): Int {
        if (date == null) {
            return 0
        }

        // Returns the month as 1 to 12, unlike the zero-based month that createDate takes.
        val monthAsString = DateFormat.format("MM", date) as String

        return if (ViewUtils.isInteger(monthAsString)) {
            Integer.parseInt(monthAsString)
        } else {
            0
        }
    }

    fun getDayOfMonth(date: Date?): Int {
        if (date == null) {
            return 0
        }

        // The day of month 1 to 31 in the default time zone, with 0 for null.
        val dayAsString = DateFormat.format("dd", date) as String

        return if (ViewUtils.isInteger(dayAsString)) {
            Integer.parseInt(dayAsString)
        } else {
            0
        }
    }

    /*----------  Unix conversion methods  ----------*/
    //=======Unix conversion methods======//
    fun dateToUnixString(date: Date?): String {
        // Milliseconds are truncated, so 1,999 ms gives "1"; null also gives "1".
        return if (date != null) {
            // Unix time is stored in seconds, not milliseconds.
            val unixTime = date.time / 1000
            unixTime.toString()
        } else {
            "1"
        }
    }

    fun dateStringToUnix(dateString: String): String {
        // Unparsable text becomes the current time in seconds.
        val date: Date = parseDate(dateString)
        return dateToUnixString(date)
    }

    /**
     * These patterns cover the output of formatDateTime, formatUnixDateTime and fillDateList, so
     * those strings parse back; parseDate tries them in this order.
     */
    private val DATE_PATTERNS = arrayOf("yyyy-MM-dd HH:mm",
            "dd/MM/yyyy - HH:mm",
            "dd-MM-yyyy HH:mm",
            "yyyy-MM-dd hh:mm",
            "yyyy-MM-dd hh:mm a")
}
