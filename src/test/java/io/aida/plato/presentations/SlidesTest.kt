/*
 * Robolectric tests for SlidesModalActivity, which shows a presentation one slide at a time from
 * JSON passed in the intent. The helpers build slide objects, wrap them in a presentation, launch
 * the activity at a chosen slide position and read its views by id. Each test then drives the
 * activity with clicks. It checks the slide on screen, the progress bar, the view record kept in
 * ItemStore, the YouTube player and the full-screen mode. TestSupport.setUp runs before every test
 * to supply the context and level.
 */
package io.aida.plato.presentations

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import io.aida.plato.TestSupport
import io.aida.plato.activities.presentations.SlidesFragment
import io.aida.plato.activities.presentations.SlidesModalActivity
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.components.aspectviews.AspectImageTarget
import io.aida.plato.store.ItemStore
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlidesTest {
    private lateinit var activity: SlidesModalActivity
    private lateinit var controller: ActivityController<SlidesModalActivity>

    @Before
    fun setUp() {
        TestSupport.setUp()
    }

    /**
     * Builds one slide whose title also serves as its id, with a description derived from it: a
     * slide named Two expects About Two. A null image or video removes that key, because
     * org.json's put drops a key whose value is null.
     */
    private fun slide(title: String, subtext: String = "", type: String = "image", image: String? = null, video: String? = null) =
        JSONObject().put("id", title).put("title", title).put("description", "About $title").put("subtext", subtext)
            .put("slide_type", type).put("image_url", image).put("youtube_url", video)

    /**
     * Launches a new activity and replaces both fields, so a second call in the same test leaves
     * the first activity behind. When event is null it is left out of the presentation.
     */
    private fun start(position: Int, vararg slides: JSONObject, event: JSONObject? = null) {
        val presentation = JSONObject().put("id", "p1").put("slideshow", JSONObject().put("slides", JSONArray(slides.toList()))).put("event", event)
        val intent = Intent(TestSupport.context, SlidesModalActivity::class.java).putExtra("level", TestSupport.LEVEL)
            .putExtra("feature_id", "f1").putExtra("presentation", presentation.toString()).putExtra("slide_position", position)
        controller = Robolectric.buildActivity(SlidesModalActivity::class.java, intent).setup()
        activity = controller.get()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * The shadow bitmap's description carries the drawable's resource name, which lets a test tell
     * the forward icon from the finish flag.
     */
    private fun nextIcon() = shadowOf((view<ImageView>(R.id.next).drawable as BitmapDrawable).bitmap).description
    /**
     * Reads the view record stored for presentation p1 under feature f1.
     */
    private fun views() = ItemStore(activity, "f1", TestSupport.level).find("p1")

    @Test
    fun showsThePresentationFromTheSlidePosition() {
        start(1, slide("One", subtext = "First"), slide("Two", image = "http://127.0.0.1/slides/two.png"), slide("Three"))
        assertEquals("Two", text(R.id.title))
        assertEquals("About Two", text(R.id.description))
        // Slide Two has no subtext, so the subtext view is hidden.
        assertEquals(View.GONE, view<View>(R.id.subtext).visibility)
        // Progress is the slide's place out of the total, rounded up. Slide two of three is 200/3
        // = 66.7, shown as 67; slide one below is 100/3 = 33.3, shown as 34.
        assertEquals(67, view<MaterialProgressBar>(R.id.progress).progress)
        // Because the slide has an image URL, the content image holds an AspectImageTarget as its
        // tag.
        assertTrue(view<ImageView>(R.id.content_image).tag is AspectImageTarget)

        click(R.id.previous)
        assertEquals("One", text(R.id.title))
        assertEquals("First", text(R.id.subtext))
        assertEquals(34, view<MaterialProgressBar>(R.id.progress).progress)
        // On the first slide the previous button is dimmed to half alpha, and clicking it again
        // leaves the slide unchanged.
        assertEquals(0.5f, view<View>(R.id.previous).alpha)
        click(R.id.previous)
        assertEquals("One", text(R.id.title))
    }

    @Test
    fun nextAndPreviousMoveAndTheLastSlideRecordsTheViewOnceThenFinishesOrOpensTheEvent() {
        start(0, slide("One"), slide("Two"))
        click(R.id.next)
        assertEquals("Two", text(R.id.title))
        assertTrue(nextIcon().contains("finish_flag_filled"))
        // Reaching the last slide stores a view record carrying the user id u1.
        assertEquals("u1", JSONObject(views().toString()).getString("user_id"))
        click(R.id.previous)
        assertTrue(nextIcon().contains("forward"))
        click(R.id.next)
        // Returning to the last slide must not record a second view, so device_store still holds
        // exactly one entry.
        assertEquals(1, TestSupport.context.getSharedPreferences("device_store", 0).all.size)
        // Next on the last slide finishes the activity when the presentation has no event.
        click(R.id.next)
        assertTrue(activity.isFinishing)

        // When an event with an external URL is given, next on the last slide opens that URL
        // instead, passing the event title as EXTRA_TITLE.
        start(1, slide("One"), slide("Two"), event = JSONObject().put("title", "Keynote").put("external_url", "https://example.com/keynote"))
        click(R.id.next)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.com/keynote", opened.dataString)
        assertEquals("Keynote", opened.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun aYouTubeSlidePlaysItsVideoAndMovesOnAtItsEnd() {
        // The third slide is a youtube slide with no video id, which the end of the test uses to
        // produce the error toast.
        start(0, slide("Video", type = "youtube", video = "dQw4w9WgXcQ"), slide("After"), slide("No video", type = "youtube"))
        // Runs the tasks posted to the main looper, so the nested player fragment exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.modal_container) as SlidesFragment
        val player = fragment.childFragmentManager.findFragmentById(R.id.youtube_layout) as YouTubePlayerSupportFragment
        assertEquals(View.GONE, view<View>(R.id.content_image).visibility)
        // A youtube slide hides the image and shows the player loaded with that slide's video id.
        assertEquals(View.VISIBLE to "dQw4w9WgXcQ", view<View>(R.id.youtube_layout).visibility to player.player.videoId)
        // When the video ends, the activity moves to the next slide without a click.
        player.player.endVideo()
        assertEquals("After", text(R.id.title))

        click(R.id.next)
        assertEquals("No video", text(R.id.title))
        // Moving onto a youtube slide that has no video shows the translated error message as a
        // toast.
        assertEquals(LocalizedStrings(activity, TestSupport.level).translate("presentation.message.error"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expandGoesFullScreenInLandscapeKeepsTheSlideOnTurningAndATapShowsTheBarForThreeSeconds() {
        start(0, slide("One"), slide("Two"))
        click(R.id.next)
        // Expand asks for landscape orientation.
        click(R.id.expand)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // Robolectric recreates an activity on a configuration change unless the activity handles
        // that change itself. The identity check shows this activity is kept, so the current slide
        // survives the turn.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(controller.get() === activity)
        assertEquals("Two", text(R.id.title))
        // In full screen the progress bar, text, bottom bar and header are all hidden.
        for (id in listOf(R.id.progress, R.id.text_container, R.id.bottom_bar, R.id.modal_header)) assertEquals(View.GONE, view<View>(id).visibility)
        // A tap on the frame shows the bottom bar. Moving the looper clock on by 3000 ms runs the
        // delayed hide.
        click(R.id.frame)
        assertEquals(View.VISIBLE, view<View>(R.id.bottom_bar).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(View.GONE, view<View>(R.id.bottom_bar).visibility)

        // Pressing expand again returns to portrait and shows all four views again.
        click(R.id.expand)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        for (id in listOf(R.id.progress, R.id.text_container, R.id.bottom_bar, R.id.modal_header)) assertEquals(View.VISIBLE, view<View>(id).visibility)
    }
}
