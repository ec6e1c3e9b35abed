/*
 * Shared helpers for the posts tests. host starts any fragment inside the plain modal activity and
 * hosted returns that fragment. texts flattens a view tree into the strings it shows, and Posted
 * is a bus subscriber that records comment events.
 */
package io.aida.plato.activities.posts

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.TestSupport
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import org.robolectric.Robolectric

/** Opens a fragment in the plain modal host as the app does, with the fragment's arguments as extras. */
fun host(fragment: Class<out Fragment>, vararg extras: Pair<String, Any>): ModalActivity {
    // The fragment is passed as its class name, which the host uses to create it. The level extra
    // is always added.
    val intent = Intent(TestSupport.context, ModalActivity::class.java).putExtra("level", TestSupport.LEVEL).putExtra("fragment", fragment.name)
    // Uses the same extra conversion as the tests' own start helpers: booleans stay booleans and
    // every other value becomes its string.
    extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
    return Robolectric.buildActivity(ModalActivity::class.java, intent).setup().get()
}

/**
 * The !! throws a NullPointerException when no fragment is attached to modal_container.
 */
fun ModalActivity.hosted(): Fragment = supportFragmentManager.findFragmentById(R.id.modal_container)!!

/** The texts a view shows, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Collects the CommentPostedEvents posted on the bus. */
class Posted {
    /**
     * Events are kept in arrival order. The caller must register an instance on the bus, and
     * onEvent follows the method naming the de.greenrobot bus looks up.
     */
    val events = ArrayList<CommentPostedEvent>()
    fun onEvent(event: CommentPostedEvent) { events.add(event) }
}
