/*
 * Tests the forum PostCommentsFragment, hosted with a post JSON argument, against a StubServer:
 * the header fields, posting a comment, and voting up and down. Each test gets its server from
 * TestSupport.setUp and opens fresh screens with open, which waits for the comment list to become
 * visible. post builds the argument from a copy of the stub post p1 with overridden counts. Votes
 * are read back from the server's post_votes, filtered to u1.
 */
package io.aida.plato.activities.posts

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.greenrobot.event.EventBus
import io.aida.plato.AppSession
import io.aida.plato.TestSupport
import io.aida.plato.activities.forum.PostCommentsFragment
import io.aida.plato.app.R
import io.aida.plato.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForumPostTest {
    /**
     * Copies p1 through its string form, so setting comments_count and upvote_count to 1 leaves
     * the stored post unchanged.
     */
    private fun post(server: StubServer) = JSONObject(server.find("timeline_posts", "p1").toString()).put("comments_count", 1).put("upvote_count", 1)

    /**
     * The default post is built anew for each call from the given server.
     */
    private fun open(server: StubServer, post: JSONObject = post(server)) = host(PostCommentsFragment::class.java, "type" to "feature",
        "identity" to "p1", "feature_id" to "f-posts", "post" to post).also { activity -> TestSupport.waitFor { activity.findViewById<View>(R.id.list).visibility == View.VISIBLE } }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Returns only u1's vote values; the test shows 1 for up and -1 for down.
     */
    private fun votes(server: StubServer) = server.all("post_votes").filter { it.getString("user_id") == "u1" }.map { it.getInt("value") }

    /**
     * Expects a BitmapDrawable; the tests compare icons by pixel content with sameAs.
     */
    private fun icon(view: ImageView) = (view.drawable as BitmapDrawable).bitmap

    @Test
    fun showsThePostAndItsComments() {
        val server = TestSupport.setUp()
        // comments_count 0 shows as empty text, while the label says 1 comments, matching the one
        // loaded comment rather than the field.
        val activity = open(server, post(server).put("comments_count", 0))
        assertEquals("Welcome to Aida Summit", text(activity, R.id.title_text))
        assertEquals("Doors open at ten in Hall A.", text(activity, R.id.top_description))
        assertEquals("Organisers", text(activity, R.id.source_name))
        assertEquals("1 May 2024, 10:00 AM", text(activity, R.id.created_time))
        assertEquals("", text(activity, R.id.comments_count))
        assertEquals("1", text(activity, R.id.upvote_count))
        assertEquals("1 comments", text(activity, R.id.comments_label))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.content_image).visibility)
        assertEquals(listOf("Ben Okafor", "See you there!"), texts(activity.findViewById(R.id.list)))
        // An image_url makes content_image visible; without one it stays GONE.
        val image = open(server, post(server).put("image_url", "http://127.0.0.1/images/p1.png")).findViewById<View>(R.id.content_image)
        assertEquals(View.VISIBLE, image.visibility)
    }

    @Test
    fun postsACommentOrWarnsOrAsksToSignIn() {
        val server = TestSupport.setUp()
        val activity = open(server)
        // Registered so the CommentPostedEvent from the post can be read.
        val posted = Posted().also { EventBus.getDefault().register(it) }
        val edit = activity.findViewById<EditText>(R.id.comment_edit)
        // Done with empty text is refused with a toast.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast())
        edit.setText("Count me in")
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The new comment gives 2 items and the label 2 comments, and the field is cleared.
        TestSupport.waitFor { activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 2 }
        assertEquals("2 comments", text(activity, R.id.comments_label))
        assertEquals("", edit.text.toString())
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast())
        // One event, whose data carries comments_count 2: the post's 1 plus the new comment.
        assertEquals(2, JSONObject(posted.events.single().getData()).getInt("comments_count"))
        EventBus.getDefault().unregister(posted)

        // Once signed out, a new screen disables the field and shows the sign-in hint.
        AppSession.signOut(TestSupport.context, TestSupport.level)
        val signedOut = open(server).findViewById<EditText>(R.id.comment_edit)
        assertFalse(signedOut.isEnabled)
        assertEquals("Sign in to comment", signedOut.hint.toString())
    }

    @Test
    fun votesUpAndDownOnTheServerAndKeepsTheChoice() {
        val server = TestSupport.setUp()
        var activity = open(server)
        val fragment = activity.hosted() as PostCommentsFragment
        // The upvote icon before any vote, used as the reference for "not voted".
        val idleUp = icon(fragment.getUpvoteButton())
        fragment.getUpvoteButton().performClick()
        // Waits for alpha to return to 1 before reading the results.
        TestSupport.waitFor { fragment.getUpvoteButton().alpha == 1f }
        // upvote_count 1 plus the new up vote gives 2; the server holds one vote of 1 by u1.
        assertEquals("2", text(activity, R.id.upvote_count))
        assertEquals(listOf(1), votes(server))

        activity = open(server)
        val up = (activity.hosted() as PostCommentsFragment).getUpvoteButton()
        // Reopening shows the stored up vote: the icon differs from the idle one.
        assertFalse(icon(up).sameAs(idleUp))
        val down = (activity.hosted() as PostCommentsFragment).getDownvoteButton()
        // The down vote replaces the up vote: the server holds a single -1, the count drops to 1
        // and the up icon is idle again.
        down.performClick()
        TestSupport.waitFor { down.alpha == 1f }
        assertEquals(listOf(-1), votes(server))
        assertEquals("1", text(activity, R.id.upvote_count))
        assertTrue(icon(up).sameAs(idleUp))
        // A second down tap clears the vote entirely.
        down.performClick()
        TestSupport.waitFor { down.alpha == 1f }
        assertEquals(emptyList<Int>(), votes(server))

        // Taken before the removal, because post reads p1 from the server.
        val shown = post(server)
        // Removing the first stored timeline post makes the next vote fail with a toast, and the
        // up icon stays idle.
        server.collection("timeline_posts").remove(0)
        up.performClick()
        TestSupport.waitFor { up.alpha == 1f }
        assertEquals("Up Vote failed", ShadowToast.getTextOfLatestToast())
        assertTrue(icon(up).sameAs(idleUp))

        // Turns off down_votes in the f-posts feature settings and reloads the organisation, so a
        // new screen hides downvote.
        server.find("organisations", "org1")!!.getJSONArray("features").let { features ->
            (0 until features.length()).map { features.getJSONObject(it) }.first { it.getString("id") == "f-posts" }
        }.getJSONObject("settings").put("down_votes", false)
        TestSupport.loadOrganisation()
        assertEquals(View.GONE, open(server, shown).findViewById<View>(R.id.downvote).visibility)
    }
}
