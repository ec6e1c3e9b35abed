/*
 * onCreate parses the assessment and opens the answer store for this feature. It creates a record
 * only if none exists, so reopening keeps earlier answers and the first start time. The leaving
 * and shown hooks pass on to the page's AssessmentQuestionFragment. Finishing saves the last
 * answer, marks the stored record submitted, then locks the page.
 */
package io.aida.plato.assessment

import android.os.Bundle
import androidx.fragment.app.Fragment
import io.aida.plato.components.QuestionsActivity
import io.aida.plato.data.AssessmentAnswerManager
import io.aida.plato.models.Assessment
import io.aida.plato.models.AssessmentAnswers
import io.aida.plato.utils.json.JsonParser
import org.json.JSONObject

/**
 * An assessment's questions one at a time (extras: level, feature_id, assessment). Its answers are kept
 * from the first opening with the start time; leaving a question saves its answer; next on the last
 * question submits the answers and locks editing.
 */
class AssessmentActivity : QuestionsActivity() {
    private lateinit var assessment: Assessment
    private lateinit var answers: AssessmentAnswerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The assessment extra is required; a missing one throws.
        assessment = Assessment(JsonParser.parse(intent.getStringExtra("assessment")!!))
        answers = AssessmentAnswerManager(this, questionsFeatureId, appContext)
        // Only a missing record gets a new one; start_time is the current epoch time in
        // milliseconds.
        if (answers.load(assessment.assessmentId()) == null) {
            answers.save(AssessmentAnswers(JSONObject().put("assessment_id", assessment.assessmentId()).put("start_time", System.currentTimeMillis())))
        }
    }

    override fun pageCount() = assessment.questionCount()
    override fun questionId(page: Int) = assessment.questions()[page].id
    override fun newQuestion() = AssessmentQuestionFragment()
    override fun introText(): String? = null

    override fun leaving(question: Fragment) {
        (question as AssessmentQuestionFragment).submitAnswer()
    }

    override fun shown(question: Fragment) {
        (question as AssessmentQuestionFragment).lockAnswerEdit()
    }

    override fun finishQuestions(question: Fragment?) {
        // The current answer is saved first, so the record loaded next already holds it when
        // is_submitted is added; the page must not be null.
        leaving(question!!)
        val current = answers.load(assessment.assessmentId())!!
        // The record is copied through its JSON text and saved with is_submitted true, which
        // AssessmentOptionsAdapter checks before any later change.
        answers.save(AssessmentAnswers(JSONObject(current.toString()).put("is_submitted", true)))
        shown(question)
    }
}
