/*
 * Reads assessment and survey questions, their answer options and a user's answer to one question.
 * Questions holds the parsed list, and AnswerOption entries come from each question's "options"
 * array. QuestionAnswer also builds the JSON that an answer is saved as.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** A question of an assessment or a survey: text, single- or multi-select, with its options, image and audio. */
class AssessmentQuestion(json: JSONObject) : BaseModel(json) {
    /**
     * Throws when the question has no id, so every question must carry one.
     */
    override val id: String get() = string("id")!!
    fun text() = string("text")
    fun imageUrl() = string("image_url")
    /**
     * getAudioFileName keeps the text after the last slash: "media/clips/intro.mp3" gives
     * "intro.mp3", and a URL with no slash comes back whole.
     */
    fun getAudioUrl() = string("audio_url")
    /** The audio's file as downloaded into the feature's directory: the last part of its URL. */
    fun getAudioFileName() = getAudioUrl()?.substringAfterLast('/')
    fun isTextType() = string("question_type") == "text"
    fun isSingleSelect() = string("question_type") == "single_select"
    fun isMultiSelect() = string("question_type") == "multi_select"
    fun showsOptionsInGrid() = bool("grid")
    fun options() = Options(array("options"))

    class Options(json: JSONArray) : ModelList<AnswerOption>(json, ::AnswerOption) {
        fun findById(id: String) = items.firstOrNull { it.id == id }
    }
}

/** One option of a question; for a text question the first option's value is the expected answer. */
class AnswerOption(json: JSONObject) : BaseModel(json) {
    override val id: String get() = string("id")!!
    fun text() = string("text")
    /**
     * The raw value, of any JSON type, or null when absent.
     */
    fun value() = jsonObject.opt("value")
    fun isCorrect() = bool("correct")
    fun getFeedback() = string("feedback")
}

/** Questions read from a JSON array, found by id. */
class Questions(json: JSONArray) : ModelList<AssessmentQuestion>(json, ::AssessmentQuestion) {
    /**
     * Unlike Options.findById, this throws NoSuchElementException when no question has the id.
     */
    fun findById(id: String) = items.first { it.id == id }
}

/** A question's answer: its text and the options chosen. */
class QuestionAnswer(json: JSONObject) : ModelBase(json) {
    fun answerText() = string("answer_text")
    fun getSelectedOptionIds(): List<String> = array("options").let { ids -> List(ids.length()) { ids.getString(it) } }

    companion object {
        /**
         * json("yes", listOf("a")) gives {"answer_text":"yes","options":["a"]}; a null text leaves
         * out answer_text, because putting null removes the key.
         */
        fun json(text: String?, optionIds: List<String>): JSONObject = JSONObject().put("answer_text", text).put("options", JSONArray(optionIds))
    }
}
