/*
 * Two thin stores over DeviceStore. Each is keyed by its own name plus the feature id and the
 * level, and passes a constructor reference that turns stored data back into records.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.Level
import io.aida.plato.models.AssessmentAnswers
import io.aida.plato.models.SurveyAnswer
import io.aida.plato.store.DeviceStore

/** The signed-in user's assessment answers, kept on the device by assessment id. */
class AssessmentAnswerManager(context: Context, featureId: String, level: Level) :
    DeviceStore<AssessmentAnswers>(context, "assessment_answers", featureId, level, ::AssessmentAnswers) {
    fun load(assessmentId: String) = read(assessmentId)
    /**
     * The key comes from the answers themselves, so the caller passes only the record.
     */
    fun save(answers: AssessmentAnswers) = write(answers.assessmentId(), answers)
}

/** The signed-in user's survey answers, kept on the device by survey id. */
class SurveyAnswerStore(context: Context, featureId: String, level: Level) :
    DeviceStore<SurveyAnswer>(context, "survey_answers", featureId, level, ::SurveyAnswer) {
    fun findBySurveyId(surveyId: String) = read(surveyId)
    fun save(answer: SurveyAnswer) = write(answer.getSurveyId(), answer)
}
