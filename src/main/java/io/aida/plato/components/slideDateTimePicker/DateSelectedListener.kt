/*
 * Receives the moment picked when OK is pressed in the date and time dialog.
 */
package io.aida.plato.components.slideDateTimePicker

import java.util.Date

interface DateSelectedListener {
    fun onDateSelected(date: Date)
}
