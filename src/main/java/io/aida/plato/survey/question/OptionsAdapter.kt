/*
 * Option choice for one survey question, backed by SurveyAnswerStore. selectedIds reads the stored
 * selection, and saveSelection writes a new one into the survey's answer record.
 */
package io.aida.plato.survey.question

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.components.ChoiceAdapter
import io.aida.plato.data.SurveyAnswerStore
import io.aida.plato.models.AssessmentQuestion
import io.aida.plato.models.QuestionAnswer
import io.aida.plato.models.Survey

/** A survey question's options; a choice is saved while the survey can be edited. */
class OptionsAdapter(context: Context, level: Level, featureId: String, private val survey: Survey, question: AssessmentQuestion) :
    ChoiceAdapter(question) {
    private val store = SurveyAnswerStore(context, featureId, level)

    /**
     * Empty when there is no record or no answer for this question yet.
     */
    override fun selectedIds() = store.findBySurveyId(survey.getSurveyId())?.getAnswerFor(question.id)?.getSelectedOptionIds().orEmpty()

    override fun saveSelection(ids: List<String>) {
        val answer = store.findBySurveyId(survey.getSurveyId())
        // Returns without saving when there is no record, or the survey is locked, or the answer
        // is complete.
        if (!survey.canEdit(answer)) return
        // Replaces the question's whole answer with the chosen ids and no text.
        answer!!.getAnswersJson().put(question.id, QuestionAnswer.json(null, ids))
        store.save(answer)
    }
}
