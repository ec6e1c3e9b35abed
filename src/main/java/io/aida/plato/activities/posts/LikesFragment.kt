/*
 * Shows who liked an item as a list. onCreate reads the type, identity and feature_id arguments
 * and picks one of four comment services by type. loadData then calls that service's getSettings
 * for the identity and hands the returned CommentSettings to a ConnectsAdapter. The views bound in
 * bindViews and the chosen service are both force-unwrapped in the fetch, so they must be set
 * before loadData or reloadContent runs.
 */
package io.aida.plato.activities.posts

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pnikosis.materialishprogress.ProgressWheel
import io.aida.plato.activities.connects.ConnectsAdapter
import io.aida.plato.data.CommentsService
import io.aida.plato.data.ContentCommentsService
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureCommentsService
import io.aida.plato.data.ForumCommentsService
import io.aida.plato.data.PollCommentsService
import io.aida.plato.models.ArticleTypes
import io.aida.plato.models.CommentSettings
import io.aida.plato.models.EventModel
import io.aida.plato.models.Post
import io.aida.plato.models.PostTypes
import io.aida.plato.app.R
import io.aida.plato.base.BaseFragment
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.utils.ToastUtil

class LikesFragment : BaseFragment() {

    private var overlay: View? = null
    private var overlayProgress: ProgressWheel? = null
    private var list: RecyclerView? = null
    private var identity: String? = null
    private var featureId: String? = null

    private var dataSource: CommentsService? = null
    private var adapter: ConnectsAdapter? = null
    private var type: String? = null

    override fun reloadContent() {
        reloadData()
    }

    override fun loadData() {
        fetchLikes()
    }

    /**
     * Likes are read through getSettings, not getComments, and the resulting CommentSettings feeds
     * the list. On failure the overlay goes and a message says so; a return to the screen
     * fetches again.
     */
    private fun fetchLikes() {
        // The list stays hidden and the spinning overlay stays shown until the callback replies;
        // on error the list is left hidden.
        list!!.visibility = View.GONE
        overlay!!.visibility = View.VISIBLE
        overlayProgress!!.spin()
        dataSource!!.getSettings(identity!!, object: DataCallback<CommentSettings> {
            override fun onError(errors: List<String>) {
                // Callbacks can return after the fragment stops being active, so the view updates
                // and the toast are skipped then.
                if( isActive ) {
                    overlay!!.visibility = View.GONE
                    ToastUtil.show(activity, strings().translate("likes.message.loading_error"))
                }
            }

            override fun onSuccess(data: CommentSettings) {
                if( isActive ) {
                    list!!.visibility = View.VISIBLE
                    overlay!!.visibility = View.GONE
                    setupList(data)
                }
            }
        } );
    }

    private fun setupList(commentList: CommentSettings) {
        val layoutManager = LinearLayoutManager(activity)
        // A new adapter is built on each successful load, replacing the previous one rather than
        // updating it.
        adapter = ConnectsAdapter(requireActivity(), commentList, appContext(), null, true )
        list!!.layoutManager = layoutManager
        list!!.setHasFixedSize(true)
        // The RecyclerView gets whatever decorateAdapter returns, while the adapter field keeps
        // the undecorated ConnectsAdapter.
        list!!.adapter = decorateAdapter(adapter!!)
    }

    override fun setupInput() { }

    override fun bindViews() {
        // findViewById returns null for an absent id, so this cast fails at once if the layout
        // lacks the list.
        list = requireView().findViewById<View>(R.id.list) as RecyclerView
        overlay = requireView().findViewById(R.id.overlay)
        overlayProgress = requireView().findViewById<View>(R.id.overlay_progress) as ProgressWheel
    }

    override fun applyTheme() {
        themeHelper().applyPrimary(requireView())
    }

    override fun getLayoutId(): Int {
        return R.layout.likes
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Strings are set here, before any callback calls strings() to translate its message.
        setStrings(LocalizedStrings(requireActivity(), appContext()))
        args!!.apply {
            type = getString("type")
            identity = getString("identity")
            featureId = getString("feature_id")
        }

        // Forum is the only type built without featureId; the other three force-unwrap it, so for
        // them a missing feature_id argument throws here.
        when( type ) {
            Post.FEATURE ->
                dataSource = FeatureCommentsService(requireActivity(), appContext(), featureId!!)
            EventModel.FORUM ->
                dataSource = ForumCommentsService(requireActivity(), appContext())
            ArticleTypes.POLL ->
                dataSource = PollCommentsService(requireActivity(), appContext(), featureId!!)
            PostTypes.CONTENT ->
                dataSource = ContentCommentsService(requireActivity(), appContext(), featureId!!)
            else -> {
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
