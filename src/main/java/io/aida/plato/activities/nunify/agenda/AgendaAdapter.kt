/*
 * Feeds a RecyclerView with agenda session cards and narrows the shown sessions by track, location
 * and search text. The full list stays in the parent adapter's items, while filteredSessions holds
 * a copy that getItemCount narrows and onBindViewHolder reads by position, so a count call has to
 * run before binding. updateFilters and updateSessions rebuild that copy and call
 * notifyDataSetChanged. Each SessionViewHolder styles its card once when it is created and keeps
 * the session last bound to it. On tap it opens the session, registration or location screen.
 */
package io.aida.plato.activities.nunify.agenda

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import de.greenrobot.event.EventBus
import io.aida.plato.AppContext
import io.aida.plato.Level
import io.aida.plato.Plato
import io.aida.plato.activities.blog.LocationModalActivity
import io.aida.plato.activities.nunify.event_home.EventHomeModalActivity
import io.aida.plato.activities.nunify.event_registration.EventRegistrationFormModalActivity
import io.aida.plato.components.adapters.BaseRecyclerAdapter
import io.aida.plato.components.aspectviews.AspectImageView
import io.aida.plato.core.events.LevelEvent
import io.aida.plato.base.BaseViewHolder
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.base.ThemeHelper
import io.aida.plato.data.FeatureProvider
import io.aida.plato.data.FeatureStyle
import io.aida.plato.data.WorkforcePresenter
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.models.CalendarEvents
import io.aida.plato.models.Feature
import io.aida.plato.models.Location
import io.aida.plato.models.LocationFilter
import io.aida.plato.models.Session
import io.aida.plato.models.Sessions
import io.aida.plato.models.Track
import io.aida.plato.models.TrackFilter
import io.aida.plato.app.R
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.Locale

class AgendaAdapter(private val context: Context, sessions: Sessions,
                    private val level: Level, private val featureId: String, private val layout: String) : BaseRecyclerAdapter<Session, AgendaAdapter.SessionViewHolder?>(sessions) {
    private val layoutInflater: LayoutInflater
    /**
     * Empty filters mean no narrowing, and getItemCount skips them.
     */
    private var filteredTracks: TrackFilter = TrackFilter()
    private var filteredLocations: LocationFilter = LocationFilter()
    private var searchText: String = ""
    /**
     * Starts as a copy, so narrowing it never changes the full list held in items.
     */
    private var filteredSessions: CalendarEvents<Session> = sessions.copy()
    private val theme: ThemeHelper = ThemeHelper(context, level)

    init {
        FeatureStyle(context, featureId, level)
    }

    private val labels: LocalizedStrings = LocalizedStrings(context, level)
    /**
     * Filled in the trailing init block with the location drawable tinted in the theme accent
     * color, and shared by every card.
     */
    private val locationIcon: Bitmap?
    private val fallbackImage: Feature

    /**
     * Each call narrows filteredSessions further: first by track, then by location, then by search
     * text. A blank search text is ignored. With two track filters set and a search for "keynote",
     * the copy keeps only sessions that pass both steps, and its size is the count returned.
     */
    override fun getItemCount(): Int {
        // The narrowed list replaces the shown sessions, so binding uses it as well.
        if (!filteredTracks.isEmpty()) {
            filteredSessions = filteredSessions.filterByTracks(filteredTracks)
        }
        if (!filteredLocations.isEmpty()) {
            filteredSessions = filteredSessions.filterByLocations(filteredLocations)
        }
        if (StringUtils.isPresent(searchText)) {
            filteredSessions = filteredSessions.search(searchText)
        }
        return filteredSessions.size
    }

    /**
     * Rebuilds filteredSessions from a fresh copy of the full items. New filters then apply to all
     * sessions and not to a list that earlier filters already narrowed. The narrowing itself waits
     * for the next getItemCount.
     */
    fun updateFilters(filteredTracks: TrackFilter, filteredLocations: LocationFilter, searchText: String) {
        val f = items as CalendarEvents<Session>
        this.filteredSessions = f.copy()
        this.filteredTracks = filteredTracks
        this.filteredLocations = filteredLocations
        this.searchText = searchText
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SessionViewHolder, i: Int) {
        val session = filteredSessions[i]
        val title = session.title
        (holder.itemView.findViewById<View>(R.id.title) as TextView).text = title
        // A 9:05 to 10:30 session shows as "9:05 AM - 10:30 AM". The content description uses "to"
        // instead of the dash, so a screen reader speaks the range.
        val timeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
        (holder.itemView.findViewById<View>(R.id.time) as TextView).text = session.startTime().format(timeFormat) + " - " + session.endTime().format(timeFormat)
        (holder.itemView.findViewById<View>(R.id.time) as TextView).contentDescription = session.startTime().format(timeFormat) + " to " + session.endTime().format(timeFormat)

        // INVISIBLE rather than GONE keeps the row's space, so cards with and without a location
        // keep the same layout.
        if (session.location != null) {
            (holder.itemView.findViewById<View>(R.id.location_container) as RelativeLayout).visibility = View.VISIBLE
            (holder.itemView.findViewById<View>(R.id.location) as TextView).text = session.location.title
        } else {
            (holder.itemView.findViewById<View>(R.id.location_container) as RelativeLayout).visibility = View.INVISIBLE
        }
        val sessionImage = session.image()
        // The loading placeholder is shown only for a session's own image. Sessions without an
        // image URL get the feature's default image instead.
        if (sessionImage != null && StringUtils.isPresent(sessionImage.url())) {
            val image = Picasso.get().load(sessionImage.url())
            image.placeholder(R.drawable.image_loading_placeholder)
            image.into(holder.itemView.findViewById<View>(R.id.image) as AspectImageView?)
        } else {
            val image = Picasso.get().load(fallbackImage.defaultImage().imageUrl())
            image.into(holder.itemView.findViewById<View>(R.id.image) as AspectImageView?)
        }
        if (session.isLive()) {
            (holder.itemView.findViewById<View>(R.id.live_now) as TextView).visibility = View.VISIBLE
        } else {
            (holder.itemView.findViewById<View>(R.id.live_now) as TextView).visibility = View.GONE
        }
        // Badge backgrounds are mutated before recoloring. Drawables inflated from one resource
        // share state, so without mutate() one track's color would show on other cards.
        val track: Track? = session.track()
        if (track != null) {
            (holder.itemView.findViewById<View>(R.id.track_badge) as RelativeLayout).visibility = View.VISIBLE
            (holder.itemView.findViewById<View>(R.id.track_name) as TextView).text = track.title
            val trackColor = track.color()
            if (trackColor != null) {
                val color = theme.parseColor(trackColor)
                ((holder.itemView.findViewById<View>(R.id.track_badge) as RelativeLayout).background.mutate() as GradientDrawable)
                        .setColor(color)
                // Picks a text color that contrasts with the track color, so the badge name stays
                // readable on both light and dark badges.
                theme.applyContrastTextColor(color, listOf(holder.itemView.findViewById<View>(R.id.track_name) as TextView), emptyList());
            } else {
                ((holder.itemView.findViewById<View>(R.id.track_badge) as RelativeLayout).background.mutate() as GradientDrawable).setColor(theme.badgeColor())
                (holder.itemView.findViewById<View>(R.id.track_name) as TextView).setTextColor(theme.badgeTextColor())
            }
        } else {
            (holder.itemView.findViewById<View>(R.id.track_badge) as RelativeLayout).visibility = View.GONE
        }
        // The click listeners set up in the holder's init read this session when tapped, so every
        // rebind has to update it.
        holder.setSession(session)

    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): SessionViewHolder {
        // attachToRoot is false because the RecyclerView adds the view itself.
        val v = layoutInflater.inflate(R.layout.nunify_session_card, parent, false)
        return SessionViewHolder(v)
    }

    fun updateSessions(sessions: Sessions) {
        // items takes the new sessions too, so updateFilters starts from them. Filters still set
        // are applied to this copy on the next getItemCount call.
        items.items.run { clear(); addAll(sessions) }
        filteredSessions = sessions.copy()
        notifyDataSetChanged()
    }

    /**
     * Holds the session bound to it most recently. Tap handling reads that session at click time
     * rather than capturing one when the holder is created.
     */
    inner class SessionViewHolder(view: View) : BaseViewHolder(view) {
        private var session: Session? = null
        private val rootView: View = view

        fun setSession(s: Session?) {
            session = s
        }

        fun getSession(): Session? {
            return session
        }

        /**
         * Without a stored registration, it opens the event home with "forward_to" set to
         * "Register" through Plato.launchActivity and posts a LevelEvent for the current level.
         * Otherwise it opens the registration form directly from context.
         */
        private fun openRegistration() {
            val workforcePresenter = WorkforcePresenter(context, AppContext.currentLevel())
            if (workforcePresenter.registration() == null) {
                val i = Intent(context, EventHomeModalActivity::class.java)
                val intentBuilder = IntentBuilder(i)
                intentBuilder.setLevel(level)
                intentBuilder.putBoolean("hide_toolbar", true)
                intentBuilder.putBoolean("hide_status_bar", true)
                intentBuilder.putString("forward_to", "Register")
                intentBuilder.build()
                Plato.launchActivity(i)
                EventBus.getDefault().post(LevelEvent(AppContext.currentLevel()))
            } else {
                val i = Intent(context, EventRegistrationFormModalActivity::class.java)
                val intentBuilder = IntentBuilder(i)
                intentBuilder.setLevel(level)
                intentBuilder.putBoolean("hide_toolbar", true)
                intentBuilder.putBoolean("hide_status_bar", true)
                intentBuilder.putString("title", "Register")
                intentBuilder.build()
                context.startActivity(i)
            }
        }

        /**
         * Runs only once, from init, so it sets only what is the same for every session.
         * Per-session values are set in onBindViewHolder.
         */
        fun bindViews() {
            theme.styleCard(rootView)
            theme.styleTexts(
                    (itemView.findViewById<View>(R.id.container) as LinearLayout),
                    Arrays.asList<TextView?>(itemView.findViewById<View>(R.id.location) as TextView, itemView.findViewById<View>(R.id.time) as TextView),
                    Arrays.asList<TextView?>(itemView.findViewById<View>(R.id.title) as TextView)
            )
            (itemView.findViewById<View>(R.id.location_image) as AspectImageView).setImageBitmap(locationIcon)
            (itemView.findViewById<View>(R.id.top_separator)).setBackgroundColor(theme.accentColor())
            // Only the exact value "layout_no_image" hides the image area. Any other layout string
            // shows it.
            if (layout == "layout_no_image") {
                (itemView.findViewById<View>(R.id.image_container) as LinearLayout).visibility = View.GONE
            } else {
                (itemView.findViewById<View>(R.id.image_container) as LinearLayout).visibility = View.VISIBLE
            }
            (itemView.findViewById<View>(R.id.live_now) as TextView).setBackgroundColor(theme.liveBadgeColor())
            (itemView.findViewById<View>(R.id.live_now) as TextView).setTextColor(theme.liveBadgeTextColor())
            (itemView.findViewById<View>(R.id.live_now) as TextView).text = labels.translate("session.labels.live_now")
        }

        init {
            (itemView.findViewById<View>(R.id.agenda_details_container) as RelativeLayout).setBackgroundColor(theme.cardColor())
            val clickWatcher = View.OnClickListener {
              // Users without access to the level are sent to registration instead of the session
              // details.
              if (AccessChecker.hasAccess(context, level)) {
                val i = Intent(context, NunifySessionModalActivity::class.java)
                val intentBuilder = IntentBuilder(i)
                intentBuilder.setLevel(level)
                intentBuilder.putString("item_id", session?.id())
                intentBuilder.putString("feature_id", featureId)
                intentBuilder.putBoolean("hide_toolbar", true)
                intentBuilder.putBoolean("hide_status_bar", true)
                intentBuilder.putBoolean("no_close", true)
                intentBuilder.build()
                context.startActivity(i)
              } else {
                openRegistration()
              }
            }
            rootView.setOnClickListener(clickWatcher)
            (itemView.findViewById<View>(R.id.location_container) as RelativeLayout).setOnClickListener(View.OnClickListener {
                // Taps on a session without a location do nothing. A location also needs
                // coordinates or an address before the map modal opens. Its toString() form is
                // passed as the extra.
                val location: Location = session!!.location ?: return@OnClickListener
                if (location.hasCoordinates() || location.hasAddress()) {
                    val intent = Intent(context, LocationModalActivity::class.java)
                    val intentBuilder = IntentBuilder(intent)
                    intentBuilder.setLevel(level)
                    intentBuilder.putString("location", location.toString())
                    intentBuilder.build()
                    context.startActivity(intent)
                }
            })

            // Called after the listeners are set, so each new holder is styled and clickable
            // before its first bind.
            bindViews()
        }
    }

    /**
     * Kotlin runs initializers in declaration order. This block comes after theme, so
     * theme.accentColor() is already available to tint the icon.
     */
    init {
        layoutInflater = LayoutInflater.from(this.context)
        locationIcon = ImageUtils.tintedBitmap(context, R.drawable.location_black_filled, theme.accentColor())
        fallbackImage = FeatureProvider(context, level).feature()
    }
}
