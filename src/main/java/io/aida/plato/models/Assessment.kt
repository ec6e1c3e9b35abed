/*
 * Reads an assessment and a user's saved answers to it. The answers record keeps per-question
 * answers inside its own JSON copy, and answersJson adds an empty "assessment_answers" object to
 * that copy when it is missing, so later puts into it stay with the record.
 */
package io.aida.plato.models

import org.json.JSONObject

/** An assessment: its questions, whether it is completed and whether it then shows the correct answers. */
class Assessment(json: JSONObject) : BaseModel(json) {
    /**
     * Throws when the assessment JSON has no id.
     */
    fun assessmentId() = id!!
    fun questions() = Questions(array("questions"))
    fun questionCount() = questions().size
    fun isCompleted() = bool("completed")
    fun showsCorrectAnswers() = bool("show_correct_answers")
}

/** A user's answers to an assessment, by question id, with the time the assessment was started. */
class AssessmentAnswers(json: JSONObject) : ModelBase(json) {
    fun assessmentId() = string("assessment_id")
    fun startTime(): Any? = jsonObject.opt("start_time")
    fun isSubmitted() = bool("is_submitted")
    /** The answers by question id; changes to it are part of this record. */
    fun answersJson(): JSONObject = obj("assessment_answers") ?: JSONObject().also { jsonObject.put("assessment_answers", it) }
    /**
     * A null id looks up "", and a missing answer reads as an empty one; the QuestionAnswer parses
     * its own copy, so changing it leaves this record unchanged.
     */
    fun answerFor(questionId: String?) = QuestionAnswer(answersJson().optJSONObject(questionId.orEmpty()) ?: JSONObject())
}
