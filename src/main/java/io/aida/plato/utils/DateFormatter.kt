/*
 * Formats with the default locale's month names, making a new formatter on each call; a null date
 * gives an empty string.
 */
package io.aida.plato.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates as the forms show them. */
object DateFormatter {
    @JvmStatic
    fun format(date: Date?): String = if (date == null) "" else SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(date)
}
