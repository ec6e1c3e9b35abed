/*
 * Wraps one MediaPlayer and an optional ToggleButton that mirrors its state. init must run before
 * play; useDefaultUi may come before or after it. release ends both, after which play and pause do
 * nothing, since player and button are null.
 */
package io.aida.plato.components.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ToggleButton

/** Plays one audio file, with a play/pause button put into a container. */
class AudioPlayer {
    private var player: MediaPlayer? = null
    private var button: ToggleButton? = null

    fun init(context: Context?, uri: Uri): AudioPlayer {
        player = MediaPlayer().apply {
            setDataSource(context!!, uri)
            // prepare() is synchronous, so init blocks until the source is ready and throws if the
            // source cannot be read.
            prepare()
            // The button is read when playback ends, so a button that useDefaultUi adds later is
            // still unchecked.
            setOnCompletionListener { button?.isChecked = false }
        }
        return this
    }

    /** Puts the play/pause button into container. */
    fun useDefaultUi(container: ViewGroup, inflater: LayoutInflater): AudioPlayer {
        button = ToggleButton(inflater.context).also { button ->
            button.textOn = "❚❚"
            button.textOff = "▶"
            button.isChecked = false
            // The toggle has already flipped when the listener runs, so checked means the user
            // asked to play.
            button.setOnClickListener { if (button.isChecked) play() else pause() }
            container.addView(button)
        }
        return this
    }

    fun play() {
        player?.start()
        button?.isChecked = true
    }

    fun pause() {
        // Pausing a MediaPlayer that is not playing puts it in an error state, hence the check.
        if (player?.isPlaying == true) player?.pause()
        button?.isChecked = false
    }

    /** Frees the player and takes its button out of the container. */
    fun release() {
        player?.release()
        player = null
        button?.let { (it.parent as? ViewGroup)?.removeView(it) }
        button = null
    }
}
