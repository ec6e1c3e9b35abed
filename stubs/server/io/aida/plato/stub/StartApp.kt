// The start command: starts the stub server, signs in as a finished sign-in would, opens one screen
// under Robolectric (the Android host here) with the intent the app itself sends, and prints what
// the screen shows. Run: mvn -q test -Dtest=StartApp -Dscreen=<name> (see README for the names).
package io.aida.plato.stub

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.aida.plato.TestSupport
import io.aida.plato.activities.navigation.ModalActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    /** Each screen's start: the activity and the extras the app's own code gives it. */
    private val screens: Map<String, () -> Intent> = mapOf(
        "modal" to { intent(ModalActivity::class.java).putExtra("title", "Aida Summit").putExtra("fragment", androidx.fragment.app.Fragment::class.java.name) },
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
