/*
 * Formats and parses dates with `SimpleDateFormat` in `Locale.US` and the default time zone, and
 * keeps the pattern strings that callers pass in. Deadlines are stored as whole epoch seconds.
 * `getDeadlineFromDate` and `getDateStringFromSecond` convert between those seconds and calendars
 * or text. Every method builds its own formatter or calendar on each call, so no state is shared
 * between calls.
 */
package com.briribex.android.signhere.utils

import java.sql.Time
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    const val Format_01 = "yyyy-MM-dd HH:mm:ss"
    const val Format_02 = "MM-dd"
    const val Format_03 = "HH:mm"
    const val Format_04 = "yyyy-MM-dd HH:mm:ss a"
    const val Format_05 = "MM-dd HH:mm"
    const val Format_06 = "yyyy MM/dd HH:mm:ss a"
    const val Format_07 = "yyyy/MM/dd"
    const val Format_08 = "dd/MM/yyyy"
    const val Format_09 = "yyyy-MM-dd"
    const val Format_10 = "MM-dd-yyyy"
    const val Format_11 = "yyyy/MM/dd HH:mm:ss"
    const val Format_12 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    const val Format_13 = "yyyyMMddHHmmss"
    const val Format_14 = "yyyy/MM/dd/HH/mm/ss"

    /**
     * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an `Int`.
     */
    const val ONE_DAY_TIME = 1000 * 60 * 60 * 24
    const val dateFormat_one = "yyyy/MM/dd"
    const val dateFormat_two = "dd/MM/yyyy"
    const val dateFormat_three = "yyyy-MM-dd"
    const val dateFormat_four = "MM-dd-yyyy"

    /**
     * @param time in milliseconds
     */
    fun getFormatDateString(time: Long, format: String): String {
        val dateFormat = SimpleDateFormat(format, Locale.US)
        val date = Date(time)
        return dateFormat.format(date)
    }

    /**
     * The month is the zero-based `Calendar` month (0 is January), and the time of day stays at
     * the current clock time. The calendar is lenient, so a day of 32 in month 0 rolls over to
     * February 1.
     */
    fun getFormatDateString(year: Int, month: Int, dayOfMonth: Int, format: String): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return dateFormat.format(calendar.time)
    }

    fun getFormatDateWithTimeZone(time: Long, format: String): String {
        // Appends a time-zone field when no lowercase 'z' is present, so "HH:mm" becomes "HH:mm
        // z".
        val tmpFormat = if (format.contains('z')) format else "$format z"
        return getFormatDateString(time, tmpFormat)
    }

    fun getTimeLineDateString(date: Date, format: String): String {
        val formatter = SimpleDateFormat(format, Locale.US)
        return formatter.format(date)
    }

    /**
     * If parsing throws or yields null, the calendar returned still holds the current time, and
     * the caller cannot tell this apart from a successful parse.
     */
    fun getCalendar(date: String, format: String): Calendar {
        val calendar = Calendar.getInstance()
        try {
            val formatter = SimpleDateFormat(format, Locale.US)
            val tmpDate = formatter.parse(date)
            if (tmpDate != null) {
                calendar.time = tmpDate
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return calendar
    }

    fun getCurrentDateString(format: String): String {
        val dateFormat = SimpleDateFormat(format, Locale.US)
        val date = Date()
        return dateFormat.format(date)
    }

    /**
     * Matches the four `dateFormat_` patterns without regard to case and returns the canonical
     * casing; for example "YYYY/MM/DD" gives "yyyy/MM/dd". Any other input gives an empty string.
     */
    fun changeServiceFormat2Local(format: String): String {
        return when {
            format.lowercase(Locale.US) == "${dateFormat_one.lowercase(Locale.US)}" -> dateFormat_one
            format.lowercase(Locale.US) == "${dateFormat_two.lowercase(Locale.US)}" -> dateFormat_two
            format.lowercase(Locale.US) == "${dateFormat_three.lowercase(Locale.US)}" -> dateFormat_three
            format.lowercase(Locale.US) == "${dateFormat_four.lowercase(Locale.US)}" -> dateFormat_four
            else -> ""
        }
    }

    fun getDeadlineFromDate(calendar: Calendar): Long {
        // Integer division drops the milliseconds, so 1,700,000,000,999 ms becomes 1,700,000,000
        // s.
        return calendar.timeInMillis / 1000
    }

    fun getDeadlineFromDays(days: Int): Long {
        val calendar = Calendar.getInstance()
        // Adding to `DAY_OF_MONTH` rolls past month ends, so January 30 plus 5 days becomes
        // February 4. A negative count moves back, and the time of day is kept.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + days)
        return getDeadlineFromDate(calendar)
    }

    fun getDateStringFromSecond(second: Long, format: String): String {
        val calendar = Calendar.getInstance()
        // Reverses `getDeadlineFromDate` by multiplying seconds back into milliseconds.
        calendar.timeInMillis = second * 1000
        val dateFormat = SimpleDateFormat(format, Locale.US)
        return dateFormat.format(calendar.time)
    }

    fun getCurrentTime(): String {
        val time = Time(System.currentTimeMillis())
        // `java.sql.Time` prints only the local hours, minutes and seconds, as hh:mm:ss.
        return time.toString()
    }

}
