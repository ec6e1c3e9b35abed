/*
 * Every read and write goes to the stored answer record and nothing is cached in the adapter, so a
 * selection shows whatever was last saved.
 */
package io.aida.plato.assessment

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.components.ChoiceAdapter
import io.aida.plato.data.AssessmentAnswerManager
import io.aida.plato.models.Assessment
import io.aida.plato.models.AssessmentQuestion
import io.aida.plato.models.QuestionAnswer

/** An assessment question's options; a choice is saved while the assessment is open and not submitted. */
class AssessmentOptionsAdapter(context: Context, level: Level, featureId: String, private val assessment: Assessment, question: AssessmentQuestion) :
    ChoiceAdapter(question) {
    private val answers = AssessmentAnswerManager(context, featureId, level)

    /**
     * Any missing step, no record or no answer for this question, gives an empty selection.
     */
    override fun selectedIds() = answers.load(assessment.assessmentId())?.answerFor(question.id)?.getSelectedOptionIds().orEmpty()

    override fun saveSelection(ids: List<String>) {
        val current = answers.load(assessment.assessmentId())
        // Without a record, which AssessmentActivity creates on opening, or once the assessment is
        // completed or submitted, the choice is not saved.
        if (current == null || assessment.isCompleted() || current.isSubmitted()) return
        // The answer is stored under the question id with a null first value and the chosen ids,
        // e.g. ["o2"], replacing any earlier answer.
        current.answersJson().put(question.id, QuestionAnswer.json(null, ids))
        answers.save(current)
    }
}
