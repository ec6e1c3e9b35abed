/*
 * Reads a timeline event and opens its page in whatever app handles the link.
 */
package io.aida.plato.models

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.aida.plato.Level
import org.json.JSONObject

/** An event on the timeline; its comments are the forum's. */
class EventModel(json: JSONObject) : TimelineItem(json) {
    override fun typeName() = FORUM

    companion object {
        const val FORUM = "forum"
        fun getType() = FORUM
        fun getTypeName() = FORUM

        /** Opens an event's page: its in-app (mobile) link when it has one, else its web link. */
        @JvmStatic
        fun launch(activity: Activity, level: Level, title: String?, text: String?, imageUrl: String?, externalUrl: String?, mobileUrl: String?, itemId: String?) {
            // An empty mobileUrl counts as absent, so "" falls back to externalUrl.
            val url = if (mobileUrl.isNullOrEmpty()) externalUrl else mobileUrl
            // The title, text, image, item id and level go along as extras; a null url becomes an
            // empty Uri.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.orEmpty())).putExtra(Intent.EXTRA_TITLE, title)
                .putExtra(Intent.EXTRA_TEXT, text).putExtra("image_url", imageUrl).putExtra("item_id", itemId).putExtra("level", level.toString()))
        }
    }
}
