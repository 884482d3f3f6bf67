package com.aldatix.shared.utils

import com.aldatix.EdafApplication
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WHFormatter {
    /**
     * Formats the [numberFirst] - [numberSecond] while discarding errors of double binary operations
     *
     * @param numberFirst number to subtract from
     * @param numberSecond  number doing the subtraction
     *
     * @return formatted number value
     */
    @JvmStatic
    fun diff(
        numberFirst: Double,
        numberSecond: Double
    ): Double {
        // Each operand is rounded to five decimals before subtracting, so binary noise such as
        // 0.30000000000000004 is dropped from the inputs; the result is rounded to five decimals too.
        return setDigits(setDigits(numberFirst, 5) - setDigits(numberSecond, 5), 5)
    }

    /**
     * @param bigDecimal number to be processed
     * @param minimumFractionDigits minimum fraction digits
     * @param maximumFractionDigits maximum fraction digits
     *
     * @return localized String of the numeric value of the object passed
     */
    @JvmStatic
    public fun stringFromNumber(
        bigDecimal: BigDecimal,
        minimumFractionDigits: Int,
        maximumFractionDigits: Int
    ): String {
        // Grouping and separators follow EdafApplication.locale, not the device default, so the
        // output may differ from Locale.getDefault().
        val decimalFormat: NumberFormat = NumberFormat.getNumberInstance(EdafApplication.getLocale())
        decimalFormat.maximumFractionDigits = maximumFractionDigits
        decimalFormat.minimumFractionDigits = minimumFractionDigits
        return decimalFormat.format(bigDecimal)
    }

    /**
     * @param string WHFormatted date string
     * @param whDateFormat the date format of the string
     *
     * @return an [Date] object based on the [string] passed
     */
    @JvmStatic
    public fun stringToDate(
        string: String?,
        whDateFormat: String
    ): Date? {
        // Null input, or text that does not match the pattern, yields null; parse errors are
        // swallowed.
        var date: Date? = null
        if (string != null) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and applyPattern changes its state.
            val formattedDateFormatter = dateTimeFormatter()
            formattedDateFormatter.applyPattern(whDateFormat)
            try {
                date = formattedDateFormatter.parse(string)
            } catch (e: Exception) {
            }
        }
        return date
    }

    /**
     * @param date the [Date] object to be parsed to string
     * @param format date format of the resulting string
     * @return a String containing the date or an empty string when [date] is null
     */
    @JvmStatic
    public fun dateToString(
        date: Date?,
        format: String?
    ): String {
        if (date != null) {
            val formattedDateFormatter = dateTimeFormatter()
            formattedDateFormatter.applyPattern(format)
            return formattedDateFormatter.format(date)
        }
        return ""
    }

    /**
     * @param field the double to have its digits removed
     * @param maximumFractionDigits number of decimal digits to be kept
     *
     * @return double value with reduced decimal digits
     */
    @JvmStatic
    fun setDigits(
        field: Double,
        maximumFractionDigits: Int
    ): Double {
        var parsedNumber = String.format(
            "%." + maximumFractionDigits.toString() +
                "f", field
        )
        parsedNumber = parsedNumber.trim()
        parsedNumber = parsedNumber.replace(",", ".")
        if (parsedNumber == "")
            parsedNumber = "0"
        return parsedNumber.toDouble()
    }

    @JvmStatic
    private fun dateTimeFormatter(): SimpleDateFormat {
        // The ISO-like pattern is only a starting value; callers always replace it through
        // applyPattern.
        return SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault()
        )
    }

    /**
     * @param start  string containing the start time in the format hh:mm:ss
     * @param end string containing the end time in the format hh:mm:ss
     *
     * @return string containing the [start]-[end] in the format hh:mm:ss
     */
    @JvmStatic
    fun timeDiff(
        start: String,
        end: String
    ): String {
        val beginTime = start.split(":")
        val endTime = end.split(":")
        var hourStart = beginTime[0].toInt()
        var minuteStart = beginTime[1].toInt()
        var secondStart = beginTime[2].toInt()
        val hourEnd = endTime[0].toInt()
        val minuteEnd = endTime[1].toInt()
        val secondEnd = endTime[2].toInt()
        // Borrowing runs from end to start, so the result is start minus end. Example: start
        // 10:05:10, end 08:07:20 borrows to 9:64:70, giving 1:57:50.
        if (secondEnd > secondStart) {
            minuteStart = minuteStart.minus(1)
            secondStart += 60
        }
        var finalSecond = secondStart - secondEnd
        if (minuteEnd > minuteStart) {
            hourStart = hourStart.minus(1)
            minuteStart = minuteStart.plus(60)
        }
        var finalMinute = minuteStart - minuteEnd
        // Fields are not zero padded, so the output looks like "1:5:3" rather than "01:05:03".
        return "${hourStart - hourEnd}:$finalMinute:$finalSecond"

    }


    /**
     * @param bigDecimal number to be converted to a string
     *
     * @return string with the value of the number and its currency
     */
    @JvmStatic
    fun moneyFormatDecimal(bigDecimal: BigDecimal): String {
        // Shows between zero and two fraction digits, so 5 prints as "5" and 5.5 as "5.5".
        return "${AppUtils.getAppSetting().applicationCurrency} ${stringFromNumber(bigDecimal,0,2)}"
    }

    /**
     * @param bigDecimal number to be converted to a string
     *
     * @return string with the value of the number, without currency
     */
    @JvmStatic
    fun moneyFormatDecimalWithoutSymbol(bigDecimal: BigDecimal): String {
        // Always two fraction digits, so 5 prints as "5.00".
        return stringFromNumber(bigDecimal,2,2)
    }
}
