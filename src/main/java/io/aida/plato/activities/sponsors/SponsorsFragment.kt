/*
 * findViews sets the list's layout manager, and BaseFragment runs it before loadData, so the list
 * exists when the request returns. loadData fetches the feature's sponsor categories. On success,
 * one SponsorCategoryAdapter both fills the list and feeds the sticky header decoration; errors
 * show a toast.
 */
package io.aida.plato.activities.sponsors

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration
import io.aida.plato.app.R
import io.aida.plato.base.BaseFragment
import io.aida.plato.components.adapters.CategoryListener
import io.aida.plato.data.ApiClient
import io.aida.plato.data.DataCallback
import io.aida.plato.models.SponsorCategories
import io.aida.plato.utils.ToastUtil
import org.json.JSONArray

/** A sponsors feature's (feature_id) sponsors in one list under sticky category headers. */
class SponsorsFragment : BaseFragment() {
    private lateinit var list: RecyclerView

    override fun getLayoutId() = R.layout.feature_list

    override fun findViews() {
        list = requireView().findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(activity)
    }

    override fun loadData() {
        // The feature_id argument is required; without it this throws before any request is made.
        val featureId = arguments!!.getString("feature_id")!!
        ApiClient(requireActivity(), level).get("/features/$featureId/sponsor_categories", object : DataCallback<String> {
            override fun onSuccess(data: String) {
                // A reply that arrives after the view is gone is dropped.
                if (!isActive) return
                // The same adapter instance serves both rows and headers, so headers match the
                // rows shown.
                val adapter = SponsorCategoryAdapter(requireActivity(), SponsorCategories(JSONArray(data)), object : CategoryListener {}, list, level, featureId)
                list.adapter = adapter
                list.addItemDecoration(StickyHeaderDecoration(adapter))
            }

            override fun onError(errors: List<String>) = ToastUtil.showError(activity, errors.joinToString())
        })
    }
}
