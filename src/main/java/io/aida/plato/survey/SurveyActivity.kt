/*
 * Supplies QuestionsActivity with its pages and question ids and answers its leaving, shown and
 * finishQuestions hooks. Opening makes sure SurveyAnswerStore holds a record for the survey, which
 * the question fragments and OptionsAdapter then edit. Batch texts wait in memory until
 * finishQuestions writes them and marks the record complete, all in one save.
 */
package io.aida.plato.survey

import android.os.Bundle
import androidx.fragment.app.Fragment
import io.aida.plato.components.QuestionsActivity
import io.aida.plato.data.SurveyAnswerStore
import io.aida.plato.models.QuestionAnswer
import io.aida.plato.models.Survey
import io.aida.plato.models.SurveyAnswer
import io.aida.plato.survey.question.AnswerTextEvent
import io.aida.plato.survey.question.QuestionView
import io.aida.plato.survey.question.SurveyQuestionFragment
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonParser
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * A survey's questions one at a time, after its intro page when it has one (extras: level, feature_id,
 * survey). Leaving a question saves its answer (a batch-submit survey's texts come back as
 * AnswerTextEvents and are saved on finishing) and releases its audio; a single-select answer is
 * validated on leaving, its feedback shown; a shown question loads its audio; next on the last question
 * completes the answer and locks editing.
 */
class SurveyActivity : QuestionsActivity() {
    private lateinit var survey: Survey
    private lateinit var store: SurveyAnswerStore
    /**
     * Keyed by question id, so a later text for the same question replaces the earlier one.
     */
    private val batchTexts = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The survey extra is required; without it the !! throws.
        survey = Survey(JsonParser.parse(intent.getStringExtra("survey")!!))
        store = SurveyAnswerStore(this, questionsFeatureId, appContext)
        // The record is created only once per survey, so a later visit keeps the saved answers and
        // every edit path finds a record to change.
        if (store.findBySurveyId(survey.getSurveyId()) == null) {
            store.save(SurveyAnswer(JSONObject().put("survey_id", survey.getSurveyId()).put("is_complete", false)))
        }
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun onEvent(event: AnswerTextEvent) {
        batchTexts[event.questionId] = event.text
    }

    /**
     * With an intro page, page 0 is the intro and question pages shift by one: with an intro and 3
     * questions, pageCount is 4 and page 2 shows question 1.
     */
    private fun intro() = if (survey.hasIntroPage()) 1 else 0
    override fun pageCount() = survey.getQuestionCount() + intro()
    override fun questionId(page: Int) = if (page < intro()) null else survey.getQuestions()[page - intro()].id
    override fun newQuestion() = SurveyQuestionFragment()
    override fun introText() = survey.getIntro()

    override fun leaving(question: Fragment) {
        val view = question as QuestionView
        view.saveAnswers()
        // validateAnswer(null) checks the stored answer, so it must run after saveAnswers; any
        // message is shown whether or not the answer is valid.
        view.validateAnswer(null).message?.let { ToastUtil.show(this, it) }
        view.releaseAudio()
    }

    override fun shown(question: Fragment) {
        val view = question as QuestionView
        if (position != 0) view.loadAudio()
        view.lockIfSubmitted()
    }

    override fun finishQuestions(question: Fragment?) {
        question?.let { leaving(it) }
        val answer = store.findBySurveyId(survey.getSurveyId())
        // Nothing is written once the survey is locked or the answer is complete, so finishing a
        // second time changes nothing.
        if (survey.canEdit(answer)) {
            batchTexts.forEach { (id, text) -> answer!!.getAnswersJson().put(id, QuestionAnswer.json(text, emptyList())) }
            store.save(SurveyAnswer(JSONObject(answer.toString()).put("is_complete", true)))
        }
        (question as QuestionView?)?.lockIfSubmitted()
    }
}
