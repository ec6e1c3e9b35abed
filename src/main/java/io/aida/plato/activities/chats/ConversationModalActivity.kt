/*
 * Supplies ConversationFragment as the hosted fragment and sets the header by copying the "name"
 * extra into "title".
 */
package io.aida.plato.activities.chats

import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity

/** Hosts a conversation under the "name" it was opened with; the fragment reaches this host through setModalActivity. */
class ConversationModalActivity : ModalActivity() {
    override fun createFragment(): Fragment = ConversationFragment()

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        (fragment as? ConversationFragment)?.setModalActivity(this)
    }

    override fun initData() {
        // Must come before super.initData, which reads "title" when it sets the header text.
        intent.putExtra("title", intent.getStringExtra("name"))
        super.initData()
    }
}
