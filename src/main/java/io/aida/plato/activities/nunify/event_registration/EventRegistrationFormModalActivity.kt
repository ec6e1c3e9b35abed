/*
 * The activity only supplies the fragment. The fragment fills in the signed-in user's name and
 * email and labels the register button from its title argument. A tap posts an empty JSON object
 * to /registrations. The reply is stored as the registration and the screen closes; a failure
 * leaves it open with a toast.
 */
package io.aida.plato.activities.nunify.event_registration

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import io.aida.plato.base.BaseFragment
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.data.WorkforcePresenter
import io.aida.plato.utils.ToastUtil
import org.json.JSONObject

/** The event registration form: registers the signed-in user, keeps the registration on the device and closes. */
class EventRegistrationFormModalActivity : ModalActivity() {
    override fun createFragment(): Fragment = EventRegistrationFormFragment()
}

class EventRegistrationFormFragment : BaseFragment() {
    override fun getLayoutId() = R.layout.event_registration_form

    override fun populateViews() {
        val user = appSession().user
        // With no signed-in user, both fields get null text and show empty.
        requireView().findViewById<TextView>(R.id.name).text = user?.getName()
        requireView().findViewById<TextView>(R.id.email).text = user?.email()
        val register = requireView().findViewById<Button>(R.id.register)
        // With no title argument, the button has no text.
        register.text = arguments?.getString("title")
        themeHelper().themeButtons(listOf(register))
        register.setOnClickListener { register() }
    }

    private fun register() = ApiClient(requireActivity(), level).post("/registrations", JSONObject(), object : DataCallback<String> {
        override fun onSuccess(data: String) {
            // The reply body is read as a JSON object and saved before finish, so the registration
            // is stored before the screen closes.
            WorkforcePresenter(requireActivity(), level).saveRegistration(JSONObject(data))
            activity?.finish()
        }

        override fun onError(errors: List<String>) = ToastUtil.showError(activity, errors.joinToString())
    })
}
