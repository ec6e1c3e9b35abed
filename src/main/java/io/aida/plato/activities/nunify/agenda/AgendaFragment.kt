package io.aida.plato.activities.nunify.agenda

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.aida.plato.app.R
import io.aida.plato.base.BaseFragment
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureStyle
import io.aida.plato.models.Sessions
import io.aida.plato.utils.ToastUtil
import org.json.JSONArray

/** The sessions of an agenda feature (feature_id) in one list, as AgendaAdapter shows them. */
class AgendaFragment : BaseFragment() {
    private lateinit var list: RecyclerView

    override fun getLayoutId() = R.layout.feature_list

    override fun findViews() {
        list = requireView().findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(activity)
    }

    override fun loadData() {
        val featureId = arguments!!.getString("feature_id")!!
        ApiClient(requireActivity(), level).get("/features/$featureId/sessions", object : DataCallback<String> {
            override fun onSuccess(data: String) {
                if (isActive) list.adapter = AgendaAdapter(requireActivity(), Sessions(JSONArray(data)), level, featureId,
                    FeatureStyle(requireActivity(), featureId, level).layout ?: "")
            }

            override fun onError(errors: List<String>) = ToastUtil.showError(activity, errors.joinToString())
        })
    }
}
