/*
 * Shows one question of a survey as a page and keeps its typed answer. onCreate rebuilds the
 * survey from a JSON argument and picks the question by id. bindViews then looks up the layout's
 * views, so it must run before refresh or applyTheme touch the lateinit fields. populateQuestion
 * fills those views: text questions get an edit field prefilled from the stored SurveyAnswer, and
 * select questions get an OptionsAdapter. saveAnswers either posts the typed text on the EventBus
 * for batch-submit surveys or merges it into the stored answer JSON. At most one AudioPlayer is
 * held, and onDestroy releases it.
 */
package io.aida.plato.survey.question

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.greenrobot.event.EventBus
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.base.BaseFragment
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.components.aspectviews.AspectImageTarget
import io.aida.plato.components.aspectviews.AspectImageView
import io.aida.plato.data.SurveyAnswerStore
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.FileUtils
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.AssessmentQuestion
import io.aida.plato.models.Survey
import io.aida.plato.models.SurveyAnswer
import io.aida.plato.app.R
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import io.aida.plato.components.audio.AudioPlayer

class SurveyQuestionFragment : BaseFragment(), QuestionView {
    private val viewCache: HashMap<Any?, Any?>? = null
    private var question: AssessmentQuestion? = null
    private var featureId: String? = null
    private lateinit var answerService: SurveyAnswerStore
    private var survey: Survey? = null

    private lateinit var questionContainer: LinearLayout
    private var audioPlayerContainer: LinearLayout? = null
    private lateinit var questionNumberView: TextView
    private lateinit var questionTypeView: TextView
    private lateinit var counterView: View
    private lateinit var title: TextView
    private lateinit var contentImage: AspectImageView
    private lateinit var optionsList: RecyclerView
    private lateinit var optionsAdapter: OptionsAdapter
    private lateinit var answerEdit: EditText
    private var optionsContainer: LinearLayout? = null
    /**
     * Zero-based page index taken from the arguments; it counts the intro page when the survey has
     * one.
     */
    private var position: Int = 0
    private lateinit var questionTypeContainer: RelativeLayout
    private lateinit var helpView: ImageView

    private var audioPlayer: AudioPlayer? = null

    /**
     * Looks up the answer stored for the whole survey, not just this question, through a new store
     * built from the same feature id; returns null when nothing is stored.
     */
    private fun loadAnswer(): SurveyAnswer? {
        val surveyAnswerStore = SurveyAnswerStore(requireActivity(), featureId!!, appContext())
        return surveyAnswerStore.findBySurveyId(survey!!.getSurveyId())
    }

    private fun populateQuestion() {
        // Audio starts on its own only for the page at position 0.
        if (position == 0) {
            loadAudio()
        }
        // The intro page is not numbered. With an intro page, position 1 shows "1 of N"; without
        // one, position 0 shows "1 of N".
        questionNumberView.setText("" + (position + 1 - (if (survey!!.hasIntroPage()) 1 else 0)) + " of " + survey!!.getQuestionCount())
        var layoutManager: RecyclerView.LayoutManager
        // A vertical list by default, replaced by a 3-column grid when the question asks for it;
        // it is only used in the select branch below.
        layoutManager = LinearLayoutManager(getActivity())
        if (question!!.showsOptionsInGrid()) {
            layoutManager = GridLayoutManager(getActivity(), 3)
        }
        if (StringUtils.isPresent(question!!.imageUrl())) {
            contentImage.setVisibility(View.VISIBLE)
            Picasso
                    .get()
                    .load(question!!.imageUrl())
                    .into(AspectImageTarget(getActivity(), contentImage, true))
        } else {
            contentImage.setVisibility(View.GONE)
        }
        title.setText(question!!.text())
        // A question that is neither text, single nor multi select keeps whatever label
        // questionTypeView already had.
        if (question!!.isTextType()) {
            answerEdit.setVisibility(View.VISIBLE)
            optionsList.setVisibility(View.GONE)
            questionTypeView.setText(translations().translate("assessment.labels.text"))
        } else {
            if (question!!.isSingleSelect()) {
                questionTypeView.setText(translations().translate("assessment.labels.single_select"))
            } else if (question!!.isMultiSelect()) {
                questionTypeView.setText(translations().translate("assessment.labels.multi_select"))
            }
            answerEdit.setVisibility(View.GONE)
            // Each populate builds a fresh adapter, so option state is not carried over from an
            // earlier adapter.
            optionsAdapter = OptionsAdapter(requireActivity(), appContext(), featureId!!, survey!!, question!!)
            optionsList.setVisibility(View.VISIBLE)
            optionsList.setLayoutManager(layoutManager)
            optionsList.setHasFixedSize(true)
            optionsList.setAdapter(wrapAdapter(optionsAdapter))
        }
        // Only answer_text is restored here, and only after the access check passes; an empty
        // stored text leaves the field as it was.
        if (AccessChecker.hasAccess(activity, appContext())) {
            val answer = loadAnswer()
            if (answer != null) {
                val questionAnswer = answer.getAnswerFor(question!!.id)
                val answerText = questionAnswer.answerText()
                if (StringUtils.isPresent(answerText)) {
                    answerEdit.setText(answerText);
                }
            }
        }
    }

    /**
     * Refills all views from the current question before afterRefresh runs.
     */
    override fun refresh() {
        populateQuestion()
        afterRefresh()
    }

    override fun lockIfSubmitted() {
        // Batch-submit surveys are never locked here. Otherwise the edit field is disabled when
        // the survey is locked or the stored answer is complete; no stored answer is not complete.
        if (!survey!!.isBatchSubmit()) {
            val answer: SurveyAnswer? = loadAnswer()
            if (!survey!!.isLocked()) {
                if (answer == null || !answer.isComplete()!!) {
                    return
                }
            }
            answerEdit.setEnabled(false)
        }
    }

    override fun loadAudio() {
        // Without an audio URL the container's visibility is left as the layout set it.
        if (StringUtils.isPresent(question!!.getAudioUrl())) {
            audioPlayerContainer!!.setVisibility(View.VISIBLE)
            val audioPlayer = AudioPlayer()
            val audioFile: File
            try {
                // The audio is read from the feature directory under the question's file name; an
                // IOException there is rethrown unchecked.
                audioFile = File(FileUtils.getFeatureDirectory(activity, appContext(), featureId), question!!.getAudioFileName()!!)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }

            // When the file is missing the container is shown but no player is made, and any
            // earlier player is kept.
            if (audioFile.exists()) {
                audioPlayer.init(activity, Uri.fromFile(audioFile))
                audioPlayer.useDefaultUi(audioPlayerContainer!!, layoutInflater)
                // The new instance is set up before the old one gets pause() and release(), so this
                // fragment holds at most one player at a time.
                if (this.audioPlayer != null) {
                    this.audioPlayer!!.pause()
                    this.audioPlayer!!.release()
                    this.audioPlayer = null
                }
                this.audioPlayer = audioPlayer
                this.audioPlayer!!.play()
            }
        }
    }

    /**
     * Returns false on every path. For batch-submit surveys nothing is stored here; an unlocked
     * text question instead posts its id and current text as an AnswerTextEvent.
     */
    override fun saveAnswers(): Boolean {
        if (isActive()) {
            if (survey != null && survey!!.isBatchSubmit()) {
                if (!survey!!.isLocked() && question != null && question!!.isTextType()) {
                    EventBus.getDefault().post(AnswerTextEvent(question!!.id, answerEdit!!.getText().toString()))
                }
                return false
            }
            if (survey != null) {
                val answer = loadAnswer()
                // canEdit decides from the stored answer whether this survey may still be changed;
                // surveyAnswers is the JSON object holding every question's answer keyed by
                // question id.
                if (question != null && survey!!.canEdit(answer)) {
                    val surveyAnswers = answer!!.getAnswersJson()
                    if (question!!.isTextType()) {
                        try {
                            // Non-empty text replaces this question's entry with {"answer_text":
                            // text, "options": []}; empty text deletes the entry, so a cleared
                            // field counts as unanswered.
                            if (StringUtils.isPresent(answerEdit!!.getText().toString())) {
                                val answerBuilder = JsonBuilder()
                                answerBuilder.putString("answer_text", answerEdit!!.getText().toString())
                                answerBuilder.putArray("options", JSONArray())
                                val answerJson = answerBuilder.build()
                                surveyAnswers.put(question!!.id, answerJson)
                            } else {
                                if (surveyAnswers.has(question!!.id)) {
                                    surveyAnswers.remove(question!!.id)
                                }
                            }
                        } catch (e: JSONException) {
                            throw RuntimeException(e)
                        }
                    }
                    // Select questions reach this point with surveyAnswers unchanged, so their
                    // stored entries are written back as they were.
                    val surveyAnswerBuilder = JsonBuilder()
                    surveyAnswerBuilder.putString("survey_id", survey!!.getSurveyId())
                    surveyAnswerBuilder.putObject("survey_answers", surveyAnswers)
                    // Every save from this fragment writes is_complete as false.
                    surveyAnswerBuilder.putBoolean("is_complete", false)
                    val answerJSON = surveyAnswerBuilder.build()
                    answerService.save(SurveyAnswer(answerJSON))
                    // Listeners get the survey's string form and the survey entity type after the
                    // save.
                    EventBus.getDefault().post(CommentPostedEvent(survey!!.toString(), Survey.entityType()))
                }
            }
        }
        return false
    }


    override fun getQuestionId(): String {
        return question!!.id;
    }

    /**
     * Pauses before releasing and then drops the reference, so a second call does nothing.
     */
    override fun releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer!!.pause()
            audioPlayer!!.release()
            audioPlayer = null
        }
    }

    /**
     * optionsContainer and audioPlayerContainer are nullable fields; the rest are lateinit and
     * throw if read before this runs.
     */
    override fun bindViews() {
        counterView = requireView().findViewById(R.id.counter);
        title = requireView().findViewById(R.id.question)
        questionNumberView = requireView().findViewById(R.id.question_number)
        questionTypeView = requireView().findViewById(R.id.question_type)
        helpView = requireView().findViewById(R.id.help)
        contentImage = requireView().findViewById(R.id.content_image)
        optionsList = requireView().findViewById(R.id.options)
        questionContainer = requireView().findViewById(R.id.question_container)
        optionsContainer = requireView().findViewById(R.id.options_container)
        answerEdit = requireView().findViewById(R.id.answer_edit)
        questionTypeContainer = requireView().findViewById(R.id.question_type_container)
        audioPlayerContainer = requireView().findViewById(R.id.audio_player_container)
    }

    /**
     * Only single-select questions can pass. Text and multi-select questions always get an invalid
     * result with no feedback.
     */
    override fun validateAnswer(answer1: SurveyAnswer?): ValidationResult {
        if (question != null && question!!.isSingleSelect()) {
            // A null argument falls back to the stored answer; with none stored nothing is
            // selected, which is not valid.
            val answer = answer1 ?: loadAnswer()
            val questionAnswer = answer?.getAnswerFor(question!!.id) ?: return ValidationResult(false, null)
            val selectedOptionIds = questionAnswer.getSelectedOptionIds()
            // Exactly one selected id is needed. Example: two selected ids fall through to an
            // invalid result without feedback. A wrong option with no feedback also ends up there.
            if (selectedOptionIds.size == 1) {
                val valid = question!!.options().findById(selectedOptionIds.get(0))
                if (valid == null) {
                    return ValidationResult(false, null);
                } else if (valid.isCorrect()) {
                    return ValidationResult(true, null)
                } else if (valid.getFeedback() != null) {
                    return ValidationResult(false, valid.getFeedback())
                }
            }
        }
        return ValidationResult(false, null);
    }

    /**
     * The counter view is always hidden, and the help icon is tinted with the theme's icon color.
     */
    override fun applyTheme() {
        themeHelper().applyBackground(requireView());
        themeHelper().styleContainer(questionContainer, Arrays.asList(questionNumberView), Arrays.asList(title));

        questionTypeContainer.setBackgroundColor(themeHelper().getHighlightColor())

        themeHelper().styleInputs(Arrays.asList(answerEdit))
        helpView.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.help, themeHelper().getIconColor()))
        themeHelper().styleTexts(requireView(), Arrays.asList(questionTypeView), ArrayList())
        counterView.setVisibility(View.GONE)
    }

    /**
     * Expects the arguments feature_id, survey (a JSON string), question_id and position; a
     * missing bundle, survey or question_id throws here. A missing position reads as 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        featureId = args!!.getString("feature_id")
        survey = Survey(JsonParser.parseObject(args.getString("survey")!!))
        val questionId = args.getString("question_id")!!
        position = args.getInt("position")
        // Null when the id is not among the survey's questions.
        question = survey!!.getQuestions().findById(questionId)
        // Built once here for saving, while loadAnswer makes its own store on each read.
        answerService = SurveyAnswerStore(requireActivity(), featureId!!, appContext())

        setLocalizedStrings(LocalizedStrings(requireActivity(), appContext()))
    }

    override fun onDestroy() {
        // Frees the player before the base class tears the fragment down.
        releaseAudio()
        super.onDestroy()
    }

    /**
     * Dismissal needs no work on this page.
     */
    override fun onDismissed() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base class has destroyed the view.
        clearViewCache()
    }

    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache.clear()
        }
    }

    /**
     * This is the layout whose views bindViews looks up by id.
     */
    override fun getLayoutId(): Int {
        return R.layout.survey_question
    }


}
