/*
 * Puts sessions and slot requests into one RecyclerView list and also serves as the source of its
 * sticky headers. Each row shows a title and a start-to-end time. Header ids group rows by the
 * calendar day of their start. Row and header views are both Holder cells built in code and
 * coloured through ThemeHelper.
 */
package io.aida.plato.activities.event_calendars

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration
import io.aida.plato.Level
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.CalendarFilters
import io.aida.plato.models.ModelBase
import io.aida.plato.models.Session
import io.aida.plato.models.SessionFilters
import io.aida.plato.models.SlotRequest
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Sessions and meetings as one calendar: each entry's title and time, under a sticky header for its day
 * (when headers is set). Taps go to onSelect.
 */
class EventCalendarAdapter(private val context: Context, entries: Iterable<ModelBase>, level: Level,
                           private val onSelect: ((ModelBase) -> Unit)?, filters: SessionFilters, categories: CalendarFilters,
                           private val headers: Boolean) :
    RecyclerView.Adapter<EventCalendarAdapter.Holder>(), StickyHeaderAdapter<EventCalendarAdapter.Holder> {
    /**
     * Copied into a list so that rows and headers can look up entries by position.
     */
    private val entries = entries.toList()
    private val theme = ThemeHelper(context, level)

    class Holder(view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val title = TextView(view.context).also { view.addView(it) }
        val time = TextView(view.context).also { view.addView(it) }
    }

    override fun getItemCount() = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 12, 24, 12)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }).also { theme.applyTextColors(listOf(it.title, it.time)) }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = entries[position]
        val (start, end) = times(entry)
        // A Session exposes its title as a property and a SlotRequest through title(), which may
        // give null and leave the row's title empty.
        holder.title.text = if (entry is Session) entry.title else (entry as? SlotRequest)?.title()
        // With TIME a row reads like "9:05 AM - 10:30 AM", with each time shown in its own zone.
        holder.time.text = start.format(TIME) + " - " + end.format(TIME)
        holder.itemView.setOnClickListener { onSelect?.invoke(entry) }
    }

    private fun times(entry: ModelBase): Pair<ZonedDateTime, ZonedDateTime> =
        if (entry is Session) entry.startTime() to entry.endTime() else (entry as SlotRequest).let { it.startTime() to it.endTime() }

    override fun getHeaderId(position: Int) =
        if (headers) times(entries[position]).first.toLocalDate().toEpochDay() else StickyHeaderDecoration.NO_HEADER_ID

    override fun onCreateHeaderViewHolder(parent: ViewGroup) = Holder(LinearLayout(context).apply { setPadding(24, 8, 24, 8) })
        .also { theme.themeViews(it.itemView, listOf(), listOf(it.title)) }

    override fun onBindHeaderViewHolder(holder: Holder, position: Int) {
        holder.title.text = times(entries[position]).first.format(DAY)
    }

    companion object {
        /**
         * Both patterns use Locale.ENGLISH, so weekday, month and AM/PM names are English whatever
         * the device locale is. DAY gives the weekday, the day number and the month name.
         */
        private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
        private val DAY = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)
    }
}
