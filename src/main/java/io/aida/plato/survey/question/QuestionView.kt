/*
 * The calls SurveyActivity makes on a question fragment as pages change, and the result and event
 * types they exchange.
 */
package io.aida.plato.survey.question

import io.aida.plato.models.SurveyAnswer

/** What a survey question screen offers its host. */
interface QuestionView {
    /** Saves the shown answer (or hands it on for a batch-submit survey). */
    fun saveAnswers(): Boolean

    /** Whether a single-select answer (the stored one when null) is correct, with the chosen option's feedback. */
    fun validateAnswer(answer1: SurveyAnswer?): ValidationResult

    /**
     * Called when the question is shown; releaseAudio is its pair on leaving.
     */
    fun loadAudio()

    fun releaseAudio()

    /** Locks editing once the survey is locked or the answer is complete. */
    fun lockIfSubmitted()

    fun getQuestionId(): String
}

/**
 * message may be null; the host shows a toast only when one is present.
 */
class ValidationResult(val isValid: Boolean, val message: String?)

/** A text answer of a batch-submit survey, handed to the host rather than saved. */
class AnswerTextEvent(val questionId: String, val text: String)
