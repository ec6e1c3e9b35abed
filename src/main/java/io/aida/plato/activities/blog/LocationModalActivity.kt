/*
 * Opens a modal for one place. The activity titles the header from the "location" extra, and its
 * fragment, which gets the same extras as arguments, shows the address and coordinates.
 */
package io.aida.plato.activities.blog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.models.Location
import org.json.JSONObject

/** Shows the place it is given (the "location" extra, as JSON): its name as the title, its address and coordinates. */
class LocationModalActivity : ModalActivity() {
    override fun createFragment(): Fragment = LocationFragment()

    override fun initData() {
        super.initData()
        // Runs after super.initData so the header already exists; a missing extra throws.
        setHeaderTitle(Location(JSONObject(intent.getStringExtra("location")!!)).title)
    }
}

class LocationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reads the extras that ModalActivity copied into the arguments, so the same "location"
        // key works here.
        val location = Location(JSONObject(arguments!!.getString("location")!!))
        return TextView(requireContext()).apply {
            setPadding(32, 32, 32, 32)
            // listOfNotNull drops a missing address or coordinates, leaving one line, or empty
            // text when both are null.
            text = listOfNotNull(location.address, location.coordinates()).joinToString("\n")
        }
    }
}
