/*
 * Hosts UserProfileFragment in the modal, titled with the full name parsed from the "user" extra.
 */
package io.aida.plato.activities.connects

import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.models.User
import org.json.JSONObject

/** Hosts a user's profile (the "user" extra, as JSON) under the user's name. */
class UserModalActivity : ModalActivity() {
    override fun createFragment(): Fragment = UserProfileFragment()

    override fun initData() {
        // super runs first: it creates the fragment and sets the "title" extra, and the user's
        // name then replaces that title.
        super.initData()
        setHeaderTitle(User(JSONObject(intent.getStringExtra("user")!!)).fullName())
    }
}
