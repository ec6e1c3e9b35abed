/*
 * The Application object, published as a static instance so that code outside activities can reach
 * a Context, start activities and share the one cable client.
 */
package io.aida.plato

import android.app.Application
import android.content.Intent

class Plato : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: Plato

        /** The ActionCable connection the session screens subscribe their channels on. */
        val cableClient = CableClient()

        /** The conversation on screen, whose messages need no notification. */
        var activeConversationId: String? = null
            private set

        fun setActiveConversationId(id: String?) {
            activeConversationId = id
        }

        fun launchActivity(intent: Intent) {
            // Starting an activity from the application context rather than from an activity
            // requires FLAG_ACTIVITY_NEW_TASK.
            instance.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
