/*
 * Robolectric tests for SurveyActivity, which steps through survey questions given as JSON in the
 * intent. It keeps the answers per survey in SurveyAnswerStore, which writes to the device_store
 * shared preferences; some tests clear those preferences to start over. The helpers build a
 * single-select question with three options, text questions and the survey itself, launch the
 * activity, and reach both the current SurveyQuestionFragment and the stored answer for survey s1.
 * The tests cover numbering and restoring answers, saving per question or in a batch, option
 * validation, locking, running with nothing stored, and audio playback and release.
 */
package io.aida.plato.survey

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.TestSupport
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.data.SurveyAnswerStore
import io.aida.plato.models.SurveyAnswer
import io.aida.plato.survey.question.SurveyQuestionFragment
import io.aida.plato.utils.FileUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    private lateinit var controller: ActivityController<SurveyActivity>
    /**
     * This is a getter rather than a stored field, so it always follows controller after start
     * launches another activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        TestSupport.setUp()
    }

    /**
     * Option o1 is marked correct and o2 carries feedback. Option o3 has neither, and the
     * validation test relies on that.
     */
    private fun choice(id: String = "q1") = JSONObject().put("id", id).put("text", "Best talk?").put("question_type", "single_select").put("image_url", "http://127.0.0.1/q1.png")
        .put("options", JSONArray().put(JSONObject().put("id", "o1").put("text", "Keynote").put("correct", true))
            .put(JSONObject().put("id", "o2").put("text", "Panel").put("feedback", "Try again")).put(JSONObject().put("id", "o3").put("text", "Demo")))

    /**
     * A null audio URL leaves audio_url out, because org.json drops keys whose value is null.
     */
    private fun text(id: String, audio: String? = null) = JSONObject().put("id", id).put("text", "Why?").put("question_type", "text").put("audio_url", audio)

    private fun survey(vararg questions: JSONObject, intro: Boolean = false, batch: Boolean = false, locked: Boolean = false) =
        JSONObject().put("id", "s1").put("intro", "Welcome").put("has_intro_page", intro).put("batch_submit", batch).put("locked", locked)
            .put("questions", JSONArray(questions.toList()))

    private fun start(survey: JSONObject) {
        val intent = Intent(TestSupport.context, SurveyActivity::class.java).putExtra("level", TestSupport.LEVEL)
            .putExtra("feature_id", "f1").putExtra("survey", survey.toString())
        controller = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun textOf(id: Int) = view<TextView>(id).text.toString()
    private fun next() = view<View>(R.id.next_question).performClick()
    private fun store() = SurveyAnswerStore(TestSupport.context, "f1", TestSupport.level)
    private fun stored() = store().findBySurveyId("s1")!!
    private fun question() = activity.supportFragmentManager.findFragmentById(R.id.question_page) as SurveyQuestionFragment
    private fun chooseOption(index: Int): Boolean {
        // Forces a measure pass (0 means an unspecified spec) and a layout to 1000 by 1000, so the
        // view holders exist for the adapter positions being clicked.
        val options = view<RecyclerView>(R.id.options).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        return options.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    @Test
    fun numbersQuestionsAfterTheIntroPageAndRestoresTheSavedAnswer() {
        // An answer for q2 is stored before launch so that restoring a saved answer is exercised.
        store().save(SurveyAnswer(JSONObject().put("survey_id", "s1").put("survey_answers", JSONObject().put("q2", JSONObject().put("answer_text", "Blue")))))
        start(survey(choice(), text("q2"), intro = true))
        assertEquals("Welcome", textOf(R.id.intro))
        // With an intro page, the first next leaves the intro. Numbering counts only the
        // questions, so the first question reads 1 of 2.
        next()
        assertEquals(View.GONE, view<View>(R.id.intro).visibility)
        assertEquals("1 of 2", textOf(R.id.question_number))
        assertEquals(LocalizedStrings(activity, TestSupport.level).translate("assessment.labels.single_select"), textOf(R.id.question_type))
        assertEquals(View.VISIBLE, view<View>(R.id.content_image).visibility)
        // The three options in choice give three adapter items.
        assertEquals(3, view<RecyclerView>(R.id.options).adapter!!.itemCount)
        next()
        assertEquals("2 of 2", textOf(R.id.question_number))
        assertEquals(View.VISIBLE, view<View>(R.id.answer_edit).visibility)
        assertEquals("Blue", textOf(R.id.answer_edit))
    }

    @Test
    fun savesBatchesValidatesAndLocksAnswers() {
        start(survey(text("q1"), choice("q2")))
        view<EditText>(R.id.answer_edit).setText("Great")
        // Without batch_submit, leaving a text question saves its answer at once. The survey is
        // still not complete until the last question is passed.
        next()
        assertEquals("Great", stored().getAnswerFor("q1").answerText())
        assertFalse(stored().isComplete())

        chooseOption(0)
        // Choosing the correct option validates.
        assertTrue(question().validateAnswer(null).isValid)
        chooseOption(2)
        // Choosing o3, which is neither correct nor has feedback, is invalid and gives no message.
        question().validateAnswer(null).let { assertFalse(it.isValid); assertNull(it.message) }
        chooseOption(1)
        // o2 carries feedback, and leaving the question shows that feedback as a toast.
        view<View>(R.id.previous_question).performClick()
        assertEquals("Try again", ShadowToast.getTextOfLatestToast())
        // From q1, the first next goes to q2 and the second passes the last question, which
        // completes the survey.
        next()
        next()
        assertTrue(stored().isComplete())
        // Once the survey is complete, going back shows the answer but the field can no longer be
        // edited.
        view<View>(R.id.previous_question).performClick()
        assertFalse(view<EditText>(R.id.answer_edit).isEnabled)

        // Clearing device_store removes the completed answer, so the batch survey starts with
        // nothing stored.
        TestSupport.context.getSharedPreferences("device_store", 0).edit().clear().commit()
        start(survey(text("q1"), text("q2"), batch = true))
        view<EditText>(R.id.answer_edit).setText("Later")
        next()
        // In batch mode, leaving q1 stores nothing yet. All answers are written when the last
        // question is passed.
        assertFalse(stored().getAnswersJson().has("q1"))
        next()
        assertEquals("Later", stored().getAnswerFor("q1").answerText())
        assertTrue(stored().isComplete())

        // A locked survey disables editing from the first question.
        start(survey(text("q1"), locked = true))
        assertFalse(view<EditText>(R.id.answer_edit).isEnabled)
    }

    @Test
    fun withNoStoredAnswerTheSurveyStaysOpenAndNothingValidates() {
        start(survey(choice(), text("q2")))
        // The store is cleared after launch, so the activity runs with no stored answer.
        TestSupport.context.getSharedPreferences("device_store", 0).edit().clear().commit()
        // With no option chosen and nothing stored, validation fails without a message.
        question().validateAnswer(null).let { assertFalse(it.isValid); assertNull(it.message) }
        next()
        assertTrue(view<EditText>(R.id.answer_edit).isEnabled)
        next()
        // Passing the last question saves nothing here, so the store still has no answer for s1.
        assertNull(store().findBySurveyId("s1"))
    }

    @Test
    fun playsTheQuestionsAudioInItsContainerAndReleasesItOnLeaving() {
        // The audio files take the names at the end of the question URLs and are written into the
        // feature directory. Each is registered with ShadowMediaPlayer with a 1000 ms duration and
        // no preparation delay, so playback can start.
        val directory = FileUtils.getFeatureDirectory(TestSupport.context, TestSupport.level, "f1")
        for (name in listOf("a1.mp3", "a2.mp3")) {
            val file = File(directory, name).apply { writeText("audio") }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.context, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        start(survey(text("q1", "http://127.0.0.1/audio/a1.mp3"), text("q2", "http://127.0.0.1/audio/a2.mp3")))
        val first = view<ViewGroup>(R.id.audio_player_container)
        assertEquals(View.VISIBLE, first.visibility)
        // The question's player is added to its container with its toggle already checked.
        assertTrue((first.getChildAt(0) as ToggleButton).isChecked)

        next()
        // Leaving the question empties the old container, so that player is removed rather than
        // left in place.
        assertEquals(0, first.childCount)
        val second = view<ViewGroup>(R.id.audio_player_container)
        assertTrue((second.getChildAt(0) as ToggleButton).isChecked)
        // Tearing down the activity empties the current question's container as well.
        controller.pause().stop().destroy()
        assertEquals(0, second.childCount)
    }
}
