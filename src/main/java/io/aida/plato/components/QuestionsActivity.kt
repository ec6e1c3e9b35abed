/*
 * Pages through questions using a single fragment slot. show(page) tells the outgoing fragment it
 * is leaving, puts in a new fragment for the page's question id or empties the slot for the intro,
 * updates the intro text and the two buttons, then tells the new fragment it is shown. Subclasses
 * supply the page count, ids, fragments and hooks. position is the only page state, and only show
 * changes it.
 */
package io.aida.plato.components

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.app.R
import io.aida.plato.base.OrganisationActivity
import io.aida.plato.utils.ImageUtils

/**
 * Shows a set of question pages one at a time with previous and next buttons; next on the last page
 * finishes. A page without a question id is the intro page, showing the intro text. Extras: level,
 * feature_id and the questions' owner as JSON; each page gets them with question_id and position.
 */
abstract class QuestionsActivity : OrganisationActivity() {
    protected var position = 0
    protected val questionsFeatureId get() = intent.getStringExtra("feature_id")!!
    private lateinit var intro: TextView
    private lateinit var previous: ImageView
    private lateinit var next: ImageView

    protected abstract fun pageCount(): Int
    protected abstract fun questionId(page: Int): String?
    protected abstract fun newQuestion(): Fragment
    protected abstract fun introText(): String?
    /** The shown question is about to be left. */
    protected abstract fun leaving(question: Fragment)
    protected abstract fun shown(question: Fragment)
    protected abstract fun finishQuestions(question: Fragment?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.questions)
    }

    override fun bindViews() {
        intro = findViewById(R.id.intro)
        previous = findViewById(R.id.previous_question)
        next = findViewById(R.id.next_question)
        previous.setImageBitmap(ImageUtils.tintedBitmap(this, R.drawable.back_ios, themeHelper.iconColor))
        // On the first page the tap does nothing.
        previous.setOnClickListener { if (position > 0) show(position - 1) }
        // Example with three pages: next on page 0 or 1 shows the following page; on page 2 it
        // finishes with the current fragment, which is null if that page is the intro.
        next.setOnClickListener { if (position < pageCount() - 1) show(position + 1) else finishQuestions(current()) }
    }

    override fun initData() {
        // show uses the lateinit views set in bindViews, so it throws if bindViews has not run
        // before this.
        show(0)
    }

    override fun refresh() {
    }

    protected fun current() = supportFragmentManager.findFragmentById(R.id.question_page)

    private fun show(page: Int) {
        // Called before position moves, so the hook still sees the old page.
        current()?.let { leaving(it) }
        position = page
        val questionId = questionId(page)
        val transaction = supportFragmentManager.beginTransaction()
        val question = questionId?.let {
            // Each page gets a copy of all intent extras plus its own question_id and position;
            // the intent's extras are left unchanged.
            newQuestion().apply { arguments = Bundle(intent.extras).apply { putString("question_id", it); putInt("position", page) } }
        }
        if (question != null) transaction.replace(R.id.question_page, question) else current()?.let { transaction.remove(it) }
        // commitNow applies the swap at once, so current() and shown() below see the new fragment
        // instead of waiting for a later pass.
        transaction.commitNow()
        intro.text = introText()
        intro.visibility = if (question == null) View.VISIBLE else View.GONE
        // Dimmed on the first page, where a tap does nothing.
        previous.alpha = if (page == 0) 0.5f else 1.0f
        val icon = if (page == pageCount() - 1) R.drawable.finish_flag_filled else R.drawable.forward
        next.setImageBitmap(ImageUtils.tintedBitmap(this, icon, themeHelper.iconColor))
        if (question != null) shown(question)
    }
}
