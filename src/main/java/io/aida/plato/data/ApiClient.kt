/*
 * Every public method funnels into send, which runs the request on a shared thread pool. send
 * posts exactly one callback back to the main thread, whether the request succeeds or fails.
 */
package io.aida.plato.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.aida.plato.AppConfig
import io.aida.plato.AppSession
import io.aida.plato.Level
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The app's HTTP client: JSON over REST at AppConfig.apiUrl, signed with the level's session token.
 * Replies reach the callback on the main thread, the body as text.
 */
class ApiClient(private val context: Context, private val level: Level) {

    fun get(path: String, callback: DataCallback<String>) = send("GET", path, null, callback)

    fun post(path: String, body: JSONObject, callback: DataCallback<String>) = send("POST", path, body, callback)

    fun put(path: String, body: JSONObject, callback: DataCallback<String>) = send("PUT", path, body, callback)

    fun delete(path: String, callback: DataCallback<String>) = send("DELETE", path, null, callback)

    private fun send(method: String, path: String, body: JSONObject?, callback: DataCallback<String>) {
        // The token and user id are read on the calling thread, before the request is queued.
        val token = AppSession.getToken(context, level)
        val userId = AppSession.getUserId(context, level)
        executor.execute {
            var result: () -> Unit
            try {
                // Paths hang off the organisation: "/users/7" becomes apiUrl + "/organisations/" +
                // organisation id + "/users/7", and "" gives the organisation itself.
                val connection = URL(AppConfig.apiUrl + "/organisations/" + level.organisationId + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json")
                if (token != null) connection.setRequestProperty("Authorization", "Token $token")
                if (userId != null) connection.setRequestProperty("X-User-Id", userId)
                if (body != null) {
                    connection.doOutput = true
                    // The JSON text is sent as UTF-8 bytes, which is Kotlin's default for
                    // toByteArray.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // Codes under 400 count as success: a 204 calls onSuccess, while a 404 reads the
                // error stream.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                // A missing stream yields an empty body.
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                result = if (code < 400) { { callback.onSuccess(text) } } else { { callback.onError(errors(code, text)) } }
            } catch (e: Exception) {
                // Any exception, from a bad URL to a dropped connection, becomes one error string.
                result = { callback.onError(listOf(e.toString())) }
            }
            main.post(result)
        }
    }

    /**
     * Expects a body like {"errors": ["..."]}; anything else, such as an HTML page on a 500,
     * becomes "HTTP 500".
     */
    private fun errors(code: Int, text: String): List<String> = try {
        val errors = JSONObject(text).getJSONArray("errors")
        List(errors.length()) { errors.getString(it) }
    } catch (e: Exception) {
        listOf("HTTP $code")
    }

    companion object {
        /**
         * Shared by all clients; a cached pool adds threads as requests arrive.
         */
        private val executor = Executors.newCachedThreadPool()
        private val main = Handler(Looper.getMainLooper())
    }
}
