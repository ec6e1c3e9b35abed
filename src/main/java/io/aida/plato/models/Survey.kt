/*
 * Survey and answer records read from JSON. A Survey gives its questions and flags, and canEdit
 * joins its lock flag with a SurveyAnswer's completion to decide whether answers may still change.
 */
package io.aida.plato.models

import org.json.JSONObject

/** A survey: its questions (after an optional intro page), and whether it is locked or submitted all at once. */
class Survey(json: JSONObject) : BaseModel(json) {
    /**
     * The !! makes this throw for a survey without an id.
     */
    fun getSurveyId() = id!!
    fun getQuestions() = Questions(array("questions"))
    fun getQuestionCount() = getQuestions().size
    fun hasIntroPage() = bool("has_intro_page")
    fun getIntro() = string("intro")
    fun isBatchSubmit() = bool("batch_submit")
    fun isLocked() = bool("locked")
    /** Answers can change while the survey is open and the user's answer is not complete. */
    fun canEdit(answer: SurveyAnswer?) = answer != null && !isLocked() && !answer.isComplete()

    companion object {
        fun entityType() = "survey"
    }
}

/** A user's answers to a survey, by question id. */
class SurveyAnswer(json: JSONObject) : ModelBase(json) {
    fun getSurveyId() = string("survey_id")
    fun isComplete() = bool("is_complete")
    /** The answers by question id; changes to it are part of this record. */
    fun getAnswersJson(): JSONObject = obj("survey_answers") ?: JSONObject().also { jsonObject.put("survey_answers", it) }
    /**
     * A null question id is looked up as an empty key, and a question with no answer yet gets a
     * QuestionAnswer over an empty object.
     */
    fun getAnswerFor(questionId: String?) = QuestionAnswer(getAnswersJson().optJSONObject(questionId.orEmpty()) ?: JSONObject())
}
