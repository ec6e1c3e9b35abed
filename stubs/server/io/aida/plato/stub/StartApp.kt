// The start command: starts the stub server, signs in as a finished sign-in would, opens one screen
// under Robolectric (the Android host here) with the intent the app itself sends, and prints what
// the screen shows. Run: mvn -q test -Dtest=StartApp -Dscreen=<name> (see README for the names).
package io.aida.plato.stub

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.TestSupport
import io.aida.plato.activities.chats.ConversationModalActivity
import io.aida.plato.activities.connects.UserModalActivity
import io.aida.plato.activities.my_contacts.AddContactFragment
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.activities.nunify.agenda.AgendaFragment
import io.aida.plato.activities.nunify.agenda.NunifySessionModalActivity
import io.aida.plato.activities.posts.LikesFragment
import io.aida.plato.activities.posts.PostModalActivity
import io.aida.plato.activities.posts.TimelineItemModalActivity
import io.aida.plato.activities.presentations.SlidesModalActivity
import io.aida.plato.activities.sponsors.SponsorModalActivity
import io.aida.plato.activities.sponsors.SponsorsFragment
import io.aida.plato.activities.timeline.SendNotificationActivity
import io.aida.plato.activities.workforce.NewJobFragment
import io.aida.plato.assessment.AssessmentActivity
import io.aida.plato.exhibitor.ExhibitorFragment
import io.aida.plato.survey.SurveyActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /** Each screen's start: the activity and the extras the app's own code gives it. */
    private val screens: Map<String, () -> Intent> = mapOf(
        "session" to { intent(NunifySessionModalActivity::class.java).putExtra("item_id", "s1").putExtra("feature_id", "f-agenda")
            .putExtra("hide_toolbar", true).putExtra("hide_status_bar", true).putExtra("no_close", true) },
        "user_profile" to { intent(UserModalActivity::class.java).putExtra("user", TestSupport.server.find("users", "u3").toString()) },
        "add_contact" to { intent(ModalActivity::class.java).putExtra("fragment", AddContactFragment::class.java.name)
            .putExtra("feature_id", "f-contacts").putExtra("contact", JSONObject().put("user", TestSupport.server.find("users", "u3")).toString()) },
        "modal" to { intent(ModalActivity::class.java).putExtra("title", "Aida Summit").putExtra("fragment", Fragment::class.java.name) },
        "send_notification" to { intent(SendNotificationActivity::class.java) },
        "new_job" to { intent(ModalActivity::class.java).putExtra("fragment", NewJobFragment::class.java.name).putExtra("feature_id", "jobs1") },
        "forum_post" to { intent(ModalActivity::class.java).putExtra("fragment", io.aida.plato.activities.forum.PostCommentsFragment::class.java.name).putExtra("type", "feature")
            .putExtra("identity", "p1").putExtra("feature_id", "f-posts").putExtra("post", URL(TestSupport.server.apiUrl + "/organisations/org1/features/f-posts/items/p1").readText()) },
        "post_comments" to { intent(ModalActivity::class.java).putExtra("fragment", io.aida.plato.activities.posts.PostCommentsFragment::class.java.name).putExtra("type", "feature")
            .putExtra("identity", "p1").putExtra("feature_id", "f-posts") },
        "likes" to { intent(ModalActivity::class.java).putExtra("fragment", LikesFragment::class.java.name).putExtra("type", "feature")
            .putExtra("identity", "p1").putExtra("feature_id", "f-posts") },
        "post_modal" to { intent(PostModalActivity::class.java).putExtra("feature_id", "f-posts").putExtra("item_id", "p1") },
        "timeline_item" to { intent(TimelineItemModalActivity::class.java).putExtra("feature_id", "f-posts").putExtra("item_id", "p2")
            .putExtra("type", "feature").putExtra("show_likes", true).putExtra("show_comments", true).putExtra("show_share", true) },
        "slides" to { intent(SlidesModalActivity::class.java).putExtra("feature_id", "f-slides")
            .putExtra("presentation", TestSupport.server.find("presentations", "p1").toString()).putExtra("slide_position", 0) },
        "assessment" to { intent(AssessmentActivity::class.java).putExtra("feature_id", "f-assessments")
            .putExtra("assessment", TestSupport.server.find("assessments", "a1").toString()) },
        "survey" to { intent(SurveyActivity::class.java).putExtra("feature_id", "f-surveys")
            .putExtra("survey", TestSupport.server.find("surveys", "sv1").toString()) },
        "agenda" to { intent(ModalActivity::class.java).putExtra("fragment", AgendaFragment::class.java.name).putExtra("feature_id", "f-agenda") },
        "sponsors" to { intent(ModalActivity::class.java).putExtra("fragment", SponsorsFragment::class.java.name).putExtra("feature_id", "f-sponsors") },
        "sponsor" to { intent(SponsorModalActivity::class.java).putExtra("sponsor", JSONArray(URL(TestSupport.server.apiUrl
            + "/organisations/org1/features/f-sponsors/sponsor_categories").readText()).getJSONObject(0).getJSONArray("sponsors").getJSONObject(0).toString()) },
        "exhibitor" to { intent(ModalActivity::class.java).putExtra("fragment", ExhibitorFragment::class.java.name).putExtra("feature_id", "f-exhibitors")
            .putExtra("exhibitor", TestSupport.server.find("exhibitors", "e1").toString()) },
        "conversation" to { intent(ConversationModalActivity::class.java).putExtra("conversation_id", "c1").putExtra("to_id", "u2").putExtra("name", "Ben Okafor") },
    )

    private fun intent(activity: Class<out Activity>) =
        Intent(TestSupport.context, activity).putExtra("level", TestSupport.LEVEL)

    @Test
    fun start() {
        TestSupport.setUp(System.getProperty("user", "u1"))
        val name = System.getProperty("screen", "modal")
        val intent = screens[name]?.invoke() ?: error("unknown screen $name; one of ${screens.keys}")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        try { TestSupport.waitFor(3000) { false } } catch (e: IllegalStateException) { }
        println("== screen $name (${activity.javaClass.simpleName})")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
