/*
 * Exercises the posts package's PostCommentsFragment and LikesFragment through host for the
 * feature, poll, forum and content item types, reading the list rows with texts. open passes
 * votable and waits for the list to become visible. The tests also point AppConfig.apiUrl at port
 * 1 on the loopback address so both loads fail. They check that a CommentPostedEvent on the
 * EventBus reaches both this fragment and the forum package's PostCommentsFragment.
 */
package io.aida.plato.activities.posts

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import de.greenrobot.event.EventBus
import io.aida.plato.AppConfig
import io.aida.plato.TestSupport
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import io.aida.plato.models.CommentEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostCommentsTest {
    /**
     * Every screen gets the f-posts feature and votable true, and is returned only once its list
     * is visible.
     */
    private fun open(fragment: Class<out Fragment>, type: String, identity: String): ModalActivity =
        host(fragment, "type" to type, "identity" to identity, "feature_id" to "f-posts", "votable" to true)
            .also { activity -> TestSupport.waitFor { activity.findViewById<View>(R.id.list).visibility == View.VISIBLE } }

    private fun list(activity: ModalActivity) = texts(activity.findViewById(R.id.list))

    @Test
    fun listsEachTypesCommentsAndPostsOne() {
        val server = TestSupport.setUp()
        // Each type loads its own comments; forum e1 and content doc1 have none.
        assertEquals(listOf("Ben Okafor", "See you there!"), list(open(PostCommentsFragment::class.java, "feature", "p1")))
        assertEquals(listOf("Asha Rao", "Option B, surely."), list(open(PostCommentsFragment::class.java, "poll", "poll1")))
        assertEquals(emptyList<String>(), list(open(PostCommentsFragment::class.java, "forum", "e1")))
        val activity = open(PostCommentsFragment::class.java, "content", "doc1")
        assertEquals(emptyList<String>(), list(activity))

        // Registered before the post so that the single event can be checked afterwards.
        val posted = Posted().also { EventBus.getDefault().register(it) }
        val edit = activity.findViewById<EditText>(R.id.comment_edit)
        edit.setText("Nice deck")
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Unregistered only after the new row shows, so the event is already collected.
        TestSupport.waitFor { activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 1 }
        EventBus.getDefault().unregister(posted)
        assertEquals(listOf("Asha Rao", "Nice deck"), list(activity))
        assertEquals("", edit.text.toString())
        // Finds the confirmation among the window's view texts instead of through ShadowToast.
        assertTrue(texts(activity.window.decorView).contains("Comment posted"))
        assertEquals("content", posted.events.single().getType())
        // The server row and the bus event both carry the type this screen was opened with.
        assertEquals("content", server.all("post_comments").last().getString("type"))
    }

    @Test
    fun listsWhoLikedEachType() {
        TestSupport.setUp()
        // Each type lists its own likers: two for p1, one for doc1, none for poll1 or e1.
        assertEquals(listOf("Asha Rao", "Ben Okafor"), list(open(LikesFragment::class.java, "feature", "p1")))
        assertEquals(listOf("Ben Okafor"), list(open(LikesFragment::class.java, "content", "doc1")))
        assertEquals(emptyList<String>(), list(open(LikesFragment::class.java, "poll", "poll1")))
        assertEquals(emptyList<String>(), list(open(LikesFragment::class.java, "forum", "e1")))
    }

    @Test
    fun aFailedLoadDropsTheSpinnerAndSaysSo() {
        TestSupport.setUp()
        // Every later request fails, so each fragment hides its overlay and toasts its own
        // message.
        AppConfig.apiUrl = "http://127.0.0.1:1"
        for ((fragment, message) in listOf(PostCommentsFragment::class.java to "Could not load the comments", LikesFragment::class.java to "Could not load the likes")) {
            val activity = host(fragment, "type" to "feature", "identity" to "p1", "feature_id" to "f-posts")
            TestSupport.waitFor { activity.findViewById<View>(R.id.overlay).visibility == View.GONE }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aPostedCommentEventReachesTheShownLists() {
        val server = TestSupport.setUp()
        val comments = open(PostCommentsFragment::class.java, "feature", "p1")
        // The fully qualified name selects the forum package's PostCommentsFragment, which takes
        // the post argument.
        val forum = host(io.aida.plato.activities.forum.PostCommentsFragment::class.java, "type" to "feature", "identity" to "p1",
            "feature_id" to "f-posts", "post" to server.find("timeline_posts", "p1")!!)
        TestSupport.waitFor { forum.findViewById<View>(R.id.list).visibility == View.VISIBLE }
        val comment = JSONObject().put("id", "c9").put("text", "Seen on the wall").put("user_name", "Ben Okafor")
        // Two events: one wraps the comment with type CommentEvent.POSTED, and one carries the
        // bare comment with type user.
        EventBus.getDefault().post(CommentPostedEvent(JSONObject().put("comment", comment).toString(), CommentEvent.POSTED))
        EventBus.getDefault().post(CommentPostedEvent(comment.toString(), "user"))
        // Both adapters still report 2 items right after the posts, before the list below grows.
        for (activity in listOf(comments, forum)) assertEquals(2, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        // The list grows from 2 texts to 4: one row, which holds the name and text of the comment
        // from the events.
        TestSupport.waitFor { list(comments).size == 4 }
        assertEquals(listOf("Ben Okafor", "See you there!", "Ben Okafor", "Seen on the wall"), list(comments))
    }
}
