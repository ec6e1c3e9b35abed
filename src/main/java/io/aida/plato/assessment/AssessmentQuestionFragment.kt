/*
 * Shows one question of an assessment, built from fragment arguments holding the assessment as
 * JSON, a question id and a position. onCreate parses those arguments and sets up the answer
 * manager, bindViews looks up every view, and applyTheme and showContent (through bindQuestion)
 * then use those views, so bindViews must run before them or the lateinit views are read
 * unassigned. Text questions get an edit box that is refilled from stored answers, while option
 * questions get a list backed by AssessmentOptionsAdapter. submitAnswer writes the typed text into
 * the stored answers JSON and saves it, and lockAnswerEdit disables typing, both keyed on whether
 * the assessment is completed or the answers are submitted.
 */
package io.aida.plato.assessment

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
import io.aida.plato.app.R
import io.aida.plato.components.aspectviews.AspectImageView
import io.aida.plato.data.AssessmentAnswerManager
import io.aida.plato.models.Assessment
import io.aida.plato.models.AssessmentAnswers
import io.aida.plato.models.AssessmentQuestion
import io.aida.plato.base.BaseFragment
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.utils.json.JsonParser
import java.util.Arrays
import org.json.JSONArray
import org.json.JSONException

class AssessmentQuestionFragment : BaseFragment() {

    /**
     * Nullable, but onCreate, bindQuestion and loadAnswers all dereference it with !!, so a
     * missing "feature_id" argument fails with a NullPointerException.
     */
    private var featureId: String? = null
    private lateinit var assessment: Assessment
    private lateinit var question: AssessmentQuestion
    private lateinit var answerManager: AssessmentAnswerManager
    /**
     * Zero-based index of this question; bindQuestion shows it plus one, so position 0 with 5
     * questions reads "1 of 5".
     */
    private var position: Int = 0
    /**
     * Assigned only in the non-text branch of bindQuestion, so it stays uninitialized for text
     * questions.
     */
    private lateinit var optionsAdapter: AssessmentOptionsAdapter

    private lateinit var questionText: TextView
    private lateinit var questionNumber: TextView
    private lateinit var questionTypeLabel: TextView
    private lateinit var helpIcon: ImageView
    private lateinit var contentImage: AspectImageView
    private lateinit var optionsList: RecyclerView
    private lateinit var questionContainer: LinearLayout
    private lateinit var optionsContainer: LinearLayout
    private lateinit var answerEdit: EditText
    private lateinit var questionTypeContainer: RelativeLayout
    private lateinit var correctAnswerBadge: RelativeLayout
    private lateinit var correctAnswerContainer: RelativeLayout
    private lateinit var correctAnswerLabel: TextView
    private lateinit var correctAnswer: TextView


    override fun onDataReady() {

    }

    override fun getLayoutId() = R.layout.assessment_question

    override fun bindViews() {
        questionText = requireView().findViewById(R.id.question)
        questionNumber = requireView().findViewById(R.id.question_number)
        questionTypeLabel = requireView().findViewById(R.id.question_type)
        helpIcon = requireView().findViewById(R.id.help)
        contentImage = requireView().findViewById(R.id.content_image)
        optionsList = requireView().findViewById(R.id.options)
        questionContainer = requireView().findViewById(R.id.question_container)
        optionsContainer = requireView().findViewById(R.id.options_container)
        answerEdit = requireView().findViewById(R.id.answer_edit)
        questionTypeContainer = requireView().findViewById(R.id.question_type_container)
        correctAnswerBadge = requireView().findViewById(R.id.correct_answer_badge)
        correctAnswerContainer = requireView().findViewById(R.id.correct_answer_container)
        correctAnswerLabel = requireView().findViewById(R.id.correct_answer_label)
        correctAnswer = requireView().findViewById(R.id.correct_answer)
    }

    override fun applyTheme() {
        themeHelper().applyBackground(requireView())
        themeHelper().applyCardTheme(questionContainer, Arrays.asList(questionText, questionNumber, correctAnswer), ArrayList<TextView>())
        questionTypeContainer.setBackgroundColor(themeHelper().headerBackgroundColor())
        themeHelper().applyInputTheme(Arrays.asList(answerEdit))
        // The help icon is drawn from a drawable tinted with the theme's icon colour rather than
        // set as a plain resource.
        helpIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.help, themeHelper().iconColor()))
        themeHelper().applyTextTheme(requireView(), Arrays.asList(questionTypeLabel), ArrayList<TextView>())
        correctAnswerBadge.setBackgroundColor(themeHelper().badgeBackgroundColor())
        correctAnswerLabel.setTextColor(themeHelper().badgeTextColor())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! fails when the fragment has no arguments, and "assessment" and "question_id"
        // are likewise required; a missing "position" reads as 0, the Bundle default.
        val args = arguments!!
        featureId = args.getString("feature_id")
        assessment = Assessment(JsonParser.parseObject(args.getString("assessment")!!))
        val questionId = args.getString("question_id")!!
        position = args.getInt("position")
        question = assessment.questions().findById(questionId)
        // This instance is used only for saving in submitAnswer; reads go through loadAnswers,
        // which builds its own manager from the same values.
        answerManager = AssessmentAnswerManager(requireActivity(), featureId!!, appContext())
    }

    override fun showContent() {
        bindQuestion()
        onContentShown()
    }

    private fun bindQuestion() {
        // Hidden up front and shown again only for a completed text question whose assessment
        // shows correct answers.
        correctAnswerContainer.visibility = View.GONE
        questionNumber.text = (position + 1).toString() + " of " + assessment.questionCount()
        correctAnswerLabel.text = translator().translate("assessment.labels.correct_answer")
        // A vertical list by default; grid questions use three columns when there are at most 3
        // options and two otherwise, so 3 options fill one row and 5 options take three rows.
        var layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        if (question.showsOptionsInGrid()) {
            if (question.options().size <= 3) {
                layoutManager = GridLayoutManager(activity, 3)
            } else {
                layoutManager = GridLayoutManager(activity, 2)
            }
        }
        // The image view is shown only when the question has an image URL, and Picasso loads the
        // image into it asynchronously.
        if (StringUtils.isPresent(question.imageUrl())) {
            contentImage.visibility = View.VISIBLE
            Picasso.get().load(question.imageUrl()).into(contentImage)
        } else {
            contentImage.visibility = View.GONE
        }
        questionText.text = question.text()
        if (StringUtils.isPresent(question.imageUrl())) {
            contentImage.visibility = View.VISIBLE
            Picasso.get().load(question.imageUrl()).into(contentImage)
        } else {
            contentImage.visibility = View.GONE
        }
        if (question.isTextType()) {
            answerEdit.visibility = View.VISIBLE
            optionsList.visibility = View.GONE
            questionTypeLabel.text = translator().translate("assessment.labels.text")
            if (assessment.isCompleted() && assessment.showsCorrectAnswers()) {
                correctAnswerContainer.visibility = View.VISIBLE
                // The correct text answer is taken from the first option's value, so this needs at
                // least one option or the index is out of range.
                correctAnswer.text = question.options()[0].value().toString()
            }
        } else {
            // If a question is neither single- nor multi-select, the type label keeps whatever
            // text it already had.
            if (question.isSingleSelect()) {
                questionTypeLabel.text = translator().translate("assessment.labels.single_select")
            } else if (question.isMultiSelect()) {
                questionTypeLabel.text = translator().translate("assessment.labels.multi_select")
            }
            answerEdit.visibility = View.GONE
            optionsAdapter = AssessmentOptionsAdapter(requireActivity(), appContext(), featureId!!, assessment, question)
            optionsList.visibility = View.VISIBLE
            optionsList.layoutManager = layoutManager
            optionsList.setHasFixedSize(true)
            optionsList.adapter = wrapAdapter(optionsAdapter)
        }

        // The saved text is restored only when the access check passes and stored answers exist;
        // when StringUtils.isPresent rejects the saved text, the edit box keeps its current
        // content.
        if (AccessChecker.hasAccess(activity, appContext())) {
            val answers = loadAnswers()
            if (answers != null) {
                val questionAnswer = answers.answerFor(question.id).answerText()
                if (StringUtils.isPresent(questionAnswer)) {
                    answerEdit.setText(questionAnswer)
                }
            }
        }
    }

    /**
     * May return null when nothing is stored; callers in this class either null-check the result
     * or dereference it with !!.
     */
    private fun loadAnswers(): AssessmentAnswers? {
        return AssessmentAnswerManager(requireActivity(), featureId!!, appContext()).load(assessment.assessmentId())
    }

    /**
     * Returns false on every path, so the caller learns nothing about whether a save happened; the
     * work runs inside the AccessChecker callback.
     */
    fun submitAnswer(): Boolean {
        if (isFragmentActive()) {
            AccessChecker.runWithAccess(activity, appContext(), object : ActionCallback {
                override fun onAction() {
                    val currentAnswers = loadAnswers()
                    // A completed assessment or submitted answers are never overwritten; the
                    // completed check runs first, so a null load only fails on !! when the
                    // assessment is not completed.
                    if (assessment.isCompleted() || currentAnswers!!.isSubmitted()) {
                        return
                    }

                    val answersObject = currentAnswers.answersJson()

                    // Only text questions change the answers object here; for other question types
                    // the loaded object is saved back unchanged.
                    if (question.isTextType()) {
                        try {
                            // Text that passes isPresent is stored under the question id with an
                            // empty "options" array, and otherwise an earlier entry is removed so
                            // a cleared box leaves no stale answer.
                            if (StringUtils.isPresent(answerEdit.text.toString())) {
                                // has a valid answer
                                val content = JsonBuilder()
                                content.putString("answer_text", answerEdit.text.toString())
                                content.putArray("options", JSONArray())
                                answersObject.put(question.id, content.build())


                            } else if (answersObject.has(question.id)) {
                                // has previous answer which is now invalid. remove the previous answer
                                answersObject.remove(question.id)
                            }
                        } catch (e: JSONException) {
                            // JSONException is checked in Java, so it is rethrown unchecked to
                            // escape the callback.
                            throw RuntimeException(e)
                        }

                    }

                    // The whole record is rebuilt, carrying over the loaded start_time and
                    // assessment id alongside the updated answers object before it goes to
                    // answerManager.save.
                    val answersJson = JsonBuilder()
                    answersJson.putString("assessment_id", assessment.assessmentId())
                    answersJson.putValue("start_time", currentAnswers.startTime())
                    answersJson.putObject("assessment_answers", answersObject)
                    answerManager.save(AssessmentAnswers(answersJson.build()))
                }

            })
        }

        return false
    }

    /**
     * Only ever disables the edit box and never re-enables it; like submitAnswer, it relies on !!
     * when the assessment is not completed.
     */
    override fun lockAnswerEdit() {
        val ans = loadAnswers()
        if (assessment.isCompleted() || ans!!.isSubmitted()) {
            answerEdit.isEnabled = false
        }
    }
}
