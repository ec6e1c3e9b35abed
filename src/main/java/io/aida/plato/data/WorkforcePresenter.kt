/*
 * Gives the event screens a level's signed-in user, one saved registration per organisation and a
 * token for the realtime database. Registrations are stored as JSON text in the private
 * "registrations" preferences, keyed by the level's organisation id. Saving again for the same
 * organisation replaces what registration() reads back.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.AppSession
import io.aida.plato.Level
import io.aida.plato.models.User
import org.json.JSONObject

/** The signed-in user of a level as the event screens see them. */
class WorkforcePresenter(private val context: Context, private val level: Level) {
    fun currentUser(): User? = AppSession(context, level).user

    /** The event registration made on this device (by the registration form), or null. */
    fun registration(): JSONObject? = prefs().getString(level.organisationId, null)?.let(::JSONObject)

    /**
     * Writes synchronously with commit and returns whether the write succeeded.
     */
    fun saveRegistration(registration: JSONObject) = prefs().edit().putString(level.organisationId, registration.toString()).commit()

    private fun prefs() = context.getSharedPreferences("registrations", Context.MODE_PRIVATE)

    /** A token from the server for signing in to the realtime database as the signed-in user. */
    fun getFirebaseToken(callback: DataCallback<String>) = ApiClient(context, level).get("/firebase_token", object : DataCallback<String> {
        // Parses the response body as a JSON object and passes on only its "token" string.
        override fun onSuccess(data: String) = callback.onSuccess(JSONObject(data).getString("token"))
        override fun onError(errors: List<String>) = callback.onError(errors)
    })
}
