/*
 * Builds one JSON body, posts it to the level's notifications path and turns any successful reply
 * into true.
 */
package io.aida.plato.data

import android.content.Context
import android.util.Base64
import io.aida.plato.Level
import org.json.JSONObject
import java.io.File

/** Sends a notification to the level's users: the message, and the image (base64) when there is one. */
class NotificationPresenter(private val context: Context, private val level: Level) {
    fun sendNotification(message: String, imageFile: File?, callback: DataCallback<Boolean>) {
        val body = JSONObject().put("message", message)
        // The whole file is read into memory and encoded without line breaks; with no file, the
        // body has only the message.
        if (imageFile != null) body.put("image", Base64.encodeToString(imageFile.readBytes(), Base64.NO_WRAP)).put("image_name", imageFile.name)
        ApiClient(context, level).post("/notifications", body, object : DataCallback<String> {
            override fun onSuccess(data: String) = callback.onSuccess(true)
            override fun onError(errors: List<String>) = callback.onError(errors)
        })
    }
}
