/*
 * Keeps each organisation's user JSON and token in one private preferences file, under keys
 * prefixed by the organisation id. Several levels can therefore hold separate sessions on one
 * device.
 */
package io.aida.plato

import android.content.Context
import io.aida.plato.models.User
import org.json.JSONObject

/**
 * The signed-in user and token of a level, kept on the device. Sign-in itself happens outside these
 * screens: signIn stores what a finished sign-in gives.
 */
class AppSession(private val context: Context, private val level: Level) {
    val user: User?
        get() = prefs(context).getString(key(level, "user"), null)?.let { User(JSONObject(it)) }

    fun currentUser() = user

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("app_session", Context.MODE_PRIVATE)
        /**
         * For organisation "42" and the name "token", the key is "42.token".
         */
        private fun key(level: Level, name: String) = level.organisationId + "." + name

        @JvmStatic
        fun signIn(context: Context, level: Level, user: JSONObject, token: String) =
            prefs(context).edit().putString(key(level, "user"), user.toString()).putString(key(level, "token"), token).commit()

        @JvmStatic
        fun signOut(context: Context, level: Level) =
            prefs(context).edit().remove(key(level, "user")).remove(key(level, "token")).commit()

        @JvmStatic
        fun isLoggedIn(context: Context, level: Level) = getToken(context, level) != null

        @JvmStatic
        fun getToken(context: Context, level: Level): String? = prefs(context).getString(key(level, "token"), null)

        @JvmStatic
        fun getUserId(context: Context, level: Level): String? = AppSession(context, level).user?.id
    }
}
