/*
 * Robolectric tests for the post modal and the timeline item modal. Each test seeds the fake
 * server through TestSupport.setUp, starts the activity with the level extra plus feature and item
 * ids, waits until the container turns visible, and then reads the rendered text through the
 * shared texts helper. The first test also covers a failed fetch that recovers on retry once the
 * post exists on the server, and the starts that fail for missing or unknown arguments. The last
 * test drives the EventBus events and a pause/resume cycle against a shown post.
 */
package io.aida.plato.activities.posts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import de.greenrobot.event.EventBus
import io.aida.plato.TestSupport
import io.aida.plato.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostModalTest {
    /**
     * Runs the activity through setup (create, start, resume) and always sets the level extra.
     * Booleans stay boolean extras so flags such as show_likes are read as booleans. Every other
     * value, JSONObject payloads included, goes in as its toString text, so the activity receives
     * JSON as a string.
     */
    private fun <T : Activity> start(activity: Class<T>, vararg extras: Pair<String, Any>): ActivityController<T> {
        val intent = Intent(TestSupport.context, activity).putExtra("level", TestSupport.LEVEL)
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        return Robolectric.buildActivity(activity, intent).setup()
    }

    /**
     * The container becomes visible only after the post has been rendered, so the tests poll this
     * check instead of sleeping.
     */
    private fun shown(activity: Activity) = activity.findViewById<View>(R.id.container).visibility == View.VISIBLE

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun postModalFetchesThePostWithTheEnabledControlsAndRetries() {
        val server = TestSupport.setUp()
        val activity = start(PostModalActivity::class.java, "feature_id" to "f-posts", "item_id" to "p1").get()
        TestSupport.waitFor { shown(activity) }
        // The list holds every TextView under the container in layout order: title, body, likes
        // count and comments count of seeded post p1.
        assertEquals(listOf("Welcome to Aida Summit", "Doors open at ten in Hall A.", "2", "1"), texts(activity.findViewById(R.id.container)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.share).visibility)

        val missing = start(PostModalActivity::class.java, "feature_id" to "f-posts", "item_id" to "p9").get()
        TestSupport.waitFor { missing.findViewById<View>(R.id.retry_overlay).visibility == View.VISIBLE }
        assertEquals("Could not load the post", ShadowToast.getTextOfLatestToast())
        // The retry can succeed only if the server now holds p9. Copying p2 through a string round
        // trip gives an independent object whose id can be changed while p2 itself stays as it
        // was, so the retried modal shows p2's title.
        server.collection("timeline_posts").put(JSONObject(server.find("timeline_posts", "p2").toString()).put("id", "p9"))
        missing.findViewById<View>(R.id.retry).performClick()
        TestSupport.waitFor { shown(missing) }
        assertEquals("Lunch", text(missing, R.id.title_text))

        // Both of these starts fail inside setup. An unknown feature id ends in a
        // NullPointerException, and a missing item_id raises a RuntimeException whose message is
        // checked.
        assertThrows(NullPointerException::class.java) { start(PostModalActivity::class.java, "feature_id" to "nope", "item_id" to "p1") }
        assertEquals("item_id should be present", assertThrows(RuntimeException::class.java) { start(PostModalActivity::class.java, "feature_id" to "f-posts") }.message)
    }

    @Test
    fun timelineItemModalShowsPassedDataOrFetchesAPost() {
        TestSupport.setUp()
        // The data is passed as the JSONObject itself, and start turns it into text.
        val local = JSONObject().put("id", "p7").put("title", "Passed in").put("likes_count", 4)
        val passed = start(TimelineItemModalActivity::class.java, "feature_id" to "f-posts", "type" to "feature", "data" to local, "show_likes" to true).get()
        // With data passed in there is no fetch, so nothing needs waiting for. The body and
        // comments count are absent from this JSON and render as empty text.
        assertEquals(listOf("Passed in", "", "4", ""), texts(passed.findViewById(R.id.container)))
        assertEquals(View.GONE, passed.findViewById<View>(R.id.comments).visibility)
        // A non-feature type renders from its data without any feature id.
        val event = start(TimelineItemModalActivity::class.java, "type" to "forum", "data" to JSONObject().put("id", "e1").put("title", "Keynote")).get()
        assertEquals("Keynote", text(event, R.id.title_text))

        val fetched = start(TimelineItemModalActivity::class.java, "feature_id" to "f-posts", "type" to "feature", "item_id" to "p2").get()
        TestSupport.waitFor { shown(fetched) }
        assertEquals("Lunch", text(fetched, R.id.title_text))
        // The forum type given neither data nor an item_id is expected to fail with a
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { start(TimelineItemModalActivity::class.java, "type" to "forum") }
    }

    @Test
    fun eventsUpdateCountsAndReloadAndPauseResumeReachTheComponent() {
        val server = TestSupport.setUp()
        val controller = start(PostModalActivity::class.java, "feature_id" to "f-posts", "item_id" to "p1")
        val activity = controller.get()
        TestSupport.waitFor { shown(activity) }
        // A CommentPostedEvent for the shown post replaces both counts. A likes count of 0 shows
        // as empty text, and a comments count of 3 shows as "3".
        EventBus.getDefault().post(CommentPostedEvent(JSONObject().put("id", "p1").put("likes_count", 0).put("comments_count", 3).toString(), "feature"))
        assertEquals("", text(activity, R.id.likes_count))
        assertEquals("3", text(activity, R.id.comments_count))

        // The title is changed in the server's stored copy first, so both the refetch and the
        // event payload built on the next lines carry the new text.
        server.find("timeline_posts", "p1")!!.put("title", "Doors open at eleven")
        // The pause and resume come before the event is posted, so the event has to reach the
        // component after that cycle.
        controller.pause().resume()
        EventBus.getDefault().post(ItemChangedEvent(server.find("timeline_posts", "p1").toString(), "feature"))
        TestSupport.waitFor { shown(activity) && text(activity, R.id.title_text) == "Doors open at eleven" }
        // Likes return to the server's value of 2, which shows that the reload replaced the counts
        // set by the earlier event.
        assertEquals("2", text(activity, R.id.likes_count))
    }
}
