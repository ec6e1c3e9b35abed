/*
 * Builder creates the dialog fragment, stores the fragment manager on it and collects the listener
 * and the start date; show then displays it under a fixed tag. When the dialog is built, the date
 * and time pickers are seeded from the start date, and OK reads both back into one Date.
 */
package io.aida.plato.components.slideDateTimePicker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/** A dialog picking a date and a time of day; OK hands the picked moment to the listener. */
class DateTimePickerDialog : DialogFragment() {
    private var manager: FragmentManager? = null
    private var listener: DateSelectedListener? = null
    private var date = Date()
    /**
     * Set only in onCreateDialog; reading either picker before the dialog is built throws.
     */
    lateinit var datePicker: DatePicker
    lateinit var timePicker: TimePicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance().apply { time = date }
        // Calendar and DatePicker both count months from 0, so the month passes across unchanged.
        datePicker = DatePicker(requireContext()).apply { updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) }
        timePicker = TimePicker(requireContext()).apply { hour = calendar.get(Calendar.HOUR_OF_DAY); minute = calendar.get(Calendar.MINUTE) }
        val pickers = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; addView(datePicker); addView(timePicker) }
        return AlertDialog.Builder(requireContext()).setView(ScrollView(requireContext()).apply { addView(pickers) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener?.onDateSelected(GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute).time)
            }.setNegativeButton(android.R.string.cancel, null).create()
    }

    /**
     * Needs the manager that the Builder stored; a dialog made without the Builder has none.
     */
    fun show() = show(manager!!, "date_time_picker")

    class Builder(private val manager: FragmentManager) {
        private val dialog = DateTimePickerDialog().also { it.manager = manager }

        fun setOnDateSelectedListener(listener: DateSelectedListener) = apply { dialog.listener = listener }

        fun setDate(date: Date) = apply { dialog.date = date }

        fun build() = dialog
    }
}
