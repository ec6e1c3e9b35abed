/*
 * Loads a feature's sessions through ApiClient and hands them to an AgendaAdapter. A search box
 * and two multi-select spinners feed one shared listener, which pushes the checked tracks, the
 * checked places and the search text to the adapter. The first response fixes the spinner options
 * and builds the adapter, and later loads only replace the sessions.
 */
package io.aida.plato.activities.nunify.agenda

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.app.R
import io.aida.plato.base.BaseFragment
import io.aida.plato.components.dialogpinners.MultiSpinner
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureStyle
import io.aida.plato.models.Location
import io.aida.plato.models.LocationFilter
import io.aida.plato.models.Sessions
import io.aida.plato.models.Track
import io.aida.plato.models.TrackFilter
import io.aida.plato.utils.ToastUtil
import org.json.JSONArray

/**
 * The sessions of an agenda feature (feature_id) in one list, as AgendaAdapter shows them, narrowed
 * by a search text and by the tracks and places checked among those the sessions carry. A return to
 * the screen fetches the sessions again and keeps the filters.
 */
class AgendaFragment : BaseFragment() {
    private lateinit var list: RecyclerView
    private lateinit var search: EditText
    private lateinit var tracks: MultiSpinner
    private lateinit var locations: MultiSpinner
    private var adapter: AgendaAdapter? = null
    private var trackOptions = listOf<Track>()
    private var locationOptions = listOf<Location>()

    /**
     * One object serves as both the text watcher and the spinner listener, so any change to the
     * search box or to either spinner reruns filter.
     */
    private val refilter = object : TextWatcher, MultiSpinner.SelectionListener {
        override fun onSelectionChanged(selected: BooleanArray) = filter()
        override fun afterTextChanged(s: Editable?) = filter()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun getLayoutId() = R.layout.agenda

    override fun findViews() {
        list = requireView().findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(activity)
        search = requireView().findViewById(R.id.search)
        tracks = requireView().findViewById(R.id.tracks)
        locations = requireView().findViewById(R.id.locations)
        themeHelper().applyInputTheme(listOf(search, tracks, locations))
        // The spinners get the same listener later, through setItems in offer.
        search.addTextChangedListener(refilter)
    }

    private fun filter() {
        // Selected flags are matched to options by index. With tracks A, B, C and flags true,
        // false, true, the filter holds A and C. This needs the spinner items to be in option
        // order, which offer keeps.
        adapter?.updateFilters(TrackFilter(trackOptions.filterIndexedTo(ArrayList()) { i, _ -> tracks.getSelected()[i] }),
            LocationFilter(locationOptions.filterIndexedTo(ArrayList()) { i, _ -> locations.getSelected()[i] }), search.text.toString())
    }

    private fun offer(spinner: MultiSpinner, titles: List<String?>) =
        spinner.setItems(ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, titles.map { it.orEmpty() }), false, refilter)

    /**
     * Returning to the screen fetches the sessions again through the same path as the first load.
     */
    override fun reloadContent() = loadData()

    override fun loadData() {
        val featureId = arguments!!.getString("feature_id")!!
        ApiClient(requireActivity(), level).get("/features/$featureId/sessions", object : DataCallback<String> {
            override fun onSuccess(data: String) {
                // Ignores a response that arrives after the fragment has stopped being active.
                if (!isActive) return
                val sessions = Sessions(JSONArray(data))
                // Once an adapter exists, only its sessions are replaced. The options and the
                // checked filters stay as first built, so tracks or places that are new in later
                // data are not offered.
                adapter?.let { return it.updateSessions(sessions) }
                // distinct relies on the equality of Track and Location, so equal ones appear only
                // once.
                trackOptions = sessions.mapNotNull { it.track() }.distinct()
                locationOptions = sessions.mapNotNull { it.location }.distinct()
                offer(tracks, trackOptions.map { it.title })
                offer(locations, locationOptions.map { it.title })
                // A feature style without a layout passes an empty string.
                adapter = AgendaAdapter(requireActivity(), sessions, level, featureId, FeatureStyle(requireActivity(), featureId, level).layout ?: "")
                list.adapter = adapter
            }

            // All errors are joined into one error toast, and the list keeps whatever it already
            // showed.
            override fun onError(errors: List<String>) = ToastUtil.showError(activity, errors.joinToString())
        })
    }
}
