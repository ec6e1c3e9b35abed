/*
 * The base class tracks two flags, playing and paused. Every start, stop, pause or resume goes
 * through update, which sets the flag and then recomputes the not_streaming view's visibility. The
 * RTMP, HLS and viewer kinds add nothing to this. The two-way stream also keeps a muted flag and
 * the host's last raised-hand decision, and neither of these touches a view.
 */
package io.aida.plato.activities.nunify.agenda.broadcast_types

import android.app.Activity
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.DatabaseReference
import io.aida.plato.Level
import io.aida.plato.activities.nunify.agenda.SessionFragment
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.base.ThemeHelper
import io.aida.plato.data.WorkforcePresenter
import io.aida.plato.models.Session
import io.aida.plato.models.SessionLiveUser
import io.aida.plato.services.SessionsService

/**
 * Stand-in for the session's stream players (Agora, RTMP, HLS, viewer), which are devices and renderers:
 * it keeps whether the stream plays and shows the "not broadcasting" text while it does not.
 */
open class LiveStream(private val view: View) {
    var playing = false
        private set
    private var paused = false

    fun start() = update { playing = true }
    fun stop() = update { playing = false }
    fun pause() = update { paused = true }
    fun resume() = update { paused = false }
    fun onOrientationChanged(landscape: Boolean) {}

    /**
     * The flag changes first and the visibility is read afterwards, so the view always matches the
     * new state: start then pause leaves the text visible, and resume hides it again. The passed
     * view must hold not_streaming.
     */
    private fun update(change: () -> Unit) {
        change()
        view.findViewById<View>(R.id.not_streaming).visibility = if (playing && !paused) View.GONE else View.VISIBLE
    }
}

/** The two-way Agora stream: the audience's microphone and raised hand. */
class AgoraLiveStream(activity: Activity, level: Level, fragment: SessionFragment, view: View, themer: ThemeHelper, strings: LocalizedStrings,
                      sessions: SessionsService, presenter: WorkforcePresenter, session: Session, liveUsers: MutableLiveData<List<SessionLiveUser>>) : LiveStream(view) {
    var muted = false
        private set
    /** What the host last did with the raised hand: lowered, allowed or ended. */
    var hand: String? = null
        private set

    /**
     * Muting and the hand calls only set fields; unlike start or stop, they leave the
     * not_streaming view as it is.
     */
    fun mute() { muted = true }
    fun unmute() { muted = false }
    fun onHandLowered() { hand = "lowered" }
    fun onHandAllowed() { hand = "allowed" }
    fun onHandEnded() { hand = "ended" }
}

class RtmpLiveStream(activity: Activity, view: View, sessions: SessionsService, presenter: WorkforcePresenter, session: Session, orgRef: DatabaseReference) : LiveStream(view)

class HlsLiveStream(activity: Activity, view: View, sessions: SessionsService, presenter: WorkforcePresenter, session: Session) : LiveStream(view)

class ViewerLiveStream(activity: Activity, view: View, sessions: SessionsService, presenter: WorkforcePresenter, session: Session) : LiveStream(view)
