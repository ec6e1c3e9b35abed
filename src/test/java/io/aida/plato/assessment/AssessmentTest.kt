/*
 * Robolectric tests for the assessment screen. It steps through the questions of a JSON assessment
 * passed as an extra and stores answers per feature and level through AssessmentAnswerManager. The
 * fixture has a text question with an image and two grid questions with three and four options. An
 * answer is saved when the user moves on, and a record with a start time exists as soon as the
 * screen opens. Passing the last question marks the answers submitted and locks them, and a
 * completed assessment shows the correct answer and stores no input.
 */
package io.aida.plato.assessment

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.TestSupport
import io.aida.plato.app.R
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.data.AssessmentAnswerManager
import io.aida.plato.models.AssessmentAnswers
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

@RunWith(RobolectricTestRunner::class)
class AssessmentTest {
    /**
     * Reassigned by each start, so the helpers read the latest screen.
     */
    private lateinit var activity: AssessmentActivity

    @Before
    fun setUp() {
        TestSupport.setUp()
    }

    /**
     * Every option carries the value Paris, which the completed view shows as the correct answer.
     */
    private fun options(vararg ids: String) = JSONArray(ids.map { JSONObject().put("id", it).put("text", "Option $it").put("value", "Paris") })

    private fun assessment(completed: Boolean = false) = JSONObject().put("id", "a1").put("completed", completed).put("show_correct_answers", true)
        .put("questions", JSONArray()
            .put(JSONObject().put("id", "q1").put("text", "Capital of France?").put("question_type", "text").put("image_url", "http://127.0.0.1/q1.png").put("options", options("o0")))
            .put(JSONObject().put("id", "q2").put("text", "Pick one").put("question_type", "single_select").put("grid", true).put("options", options("o1", "o2", "o3")))
            .put(JSONObject().put("id", "q3").put("text", "Pick some").put("question_type", "multi_select").put("grid", true).put("options", options("o1", "o2", "o3", "o4"))))

    private fun start(assessment: JSONObject) {
        val intent = Intent(TestSupport.context, AssessmentActivity::class.java).putExtra("level", TestSupport.LEVEL)
            .putExtra("feature_id", "f1").putExtra("assessment", assessment.toString())
        activity = Robolectric.buildActivity(AssessmentActivity::class.java, intent).setup().get()
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun next() = view<View>(R.id.next_question).performClick()
    /**
     * Reads the answers back from storage rather than from the screen. The !! fails the test when
     * nothing is stored for a1.
     */
    private fun stored() = AssessmentAnswerManager(activity, "f1", TestSupport.level).load("a1")!!
    private fun translate(key: String) = LocalizedStrings(activity, TestSupport.level).translate(key)

    @Test
    fun showsEachQuestionWithItsTypeImageAndAnswerBox() {
        // Answers saved before the screen opens are shown, so q1's stored text appears in its
        // answer box.
        AssessmentAnswerManager(TestSupport.context, "f1", TestSupport.level).save(AssessmentAnswers(JSONObject().put("assessment_id", "a1")
            .put("start_time", 5).put("assessment_answers", JSONObject().put("q1", JSONObject().put("answer_text", "Lyon")))))
        start(assessment())
        assertEquals("1 of 3", text(R.id.question_number))
        assertEquals(translate("assessment.labels.text"), text(R.id.question_type))
        assertEquals(View.VISIBLE, view<View>(R.id.content_image).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.answer_edit).visibility)
        assertEquals(View.GONE, view<View>(R.id.options).visibility)
        assertEquals("Lyon", text(R.id.answer_edit))
        assertEquals(View.GONE, view<View>(R.id.correct_answer_container).visibility)

        next()
        assertEquals("2 of 3", text(R.id.question_number))
        assertEquals(translate("assessment.labels.single_select"), text(R.id.question_type))
        assertEquals(View.GONE, view<View>(R.id.content_image).visibility)
        // Three options give a span count of 3, and the four options of q3 give 2.
        assertEquals(3, (view<RecyclerView>(R.id.options).layoutManager as GridLayoutManager).spanCount)
        next()
        assertEquals(translate("assessment.labels.multi_select"), text(R.id.question_type))
        assertEquals(2, (view<RecyclerView>(R.id.options).layoutManager as GridLayoutManager).spanCount)

        start(assessment(completed = true))
        assertEquals(View.VISIBLE, view<View>(R.id.correct_answer_container).visibility)
        assertEquals("Paris", text(R.id.correct_answer))
    }

    @Test
    fun savesTextAnswersWithTheStartTimeUntilSubmittedThenLocks() {
        start(assessment())
        // The start time is already stored right after opening.
        val startTime = stored().startTime()
        view<EditText>(R.id.answer_edit).setText("Paris")
        next()
        // Moving on saves the text answer and keeps the earlier start time.
        assertEquals("Paris", stored().answerFor("q1").answerText())
        assertEquals(startTime, stored().startTime())

        view<View>(R.id.previous_question).performClick()
        assertEquals("Paris", text(R.id.answer_edit))
        // Clearing the text and moving on removes q1 rather than storing an empty answer.
        view<EditText>(R.id.answer_edit).setText("")
        next()
        assertFalse(stored().answersJson().has("q1"))

        // Moving on from the last question submits the answers.
        next()
        next()
        assertTrue(stored().isSubmitted())
        view<View>(R.id.previous_question).performClick()
        view<View>(R.id.previous_question).performClick()
        // After submission, going back shows q1 disabled, and text typed into it anyway is not
        // saved.
        assertFalse(view<EditText>(R.id.answer_edit).isEnabled)
        view<EditText>(R.id.answer_edit).setText("Too late")
        next()
        assertFalse(stored().answersJson().has("q1"))

        // These preferences are cleared before opening, so nothing stored earlier can supply an
        // answer.
        TestSupport.context.getSharedPreferences("device_store", 0).edit().clear().commit()
        start(assessment(completed = true))
        assertFalse(view<EditText>(R.id.answer_edit).isEnabled)
        view<EditText>(R.id.answer_edit).setText("Paris")
        next()
        // A completed assessment keeps the box disabled, and q1 has no stored answer text even
        // though an answers record exists.
        assertNull(stored().answerFor("q1").answerText())
    }
}
