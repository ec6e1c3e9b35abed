/*
 * Lists the comments on an item and lets a logged-in user add one. onCreate picks a comment
 * service from the type argument, and loadData calls getComments and feeds the result to a
 * CommentsAdapter. Pressing Done in the edit box posts the text through the same service. On
 * success it clears the box, reloads the list and broadcasts a CommentPostedEvent on the default
 * EventBus. The fragment is itself a bus subscriber from onViewCreated to onDestroyView, and
 * onEvent hands posted comments to the current adapter.
 */
package io.aida.plato.activities.posts

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.pnikosis.materialishprogress.ProgressWheel
import de.greenrobot.event.EventBus
import io.aida.plato.AppSession
import io.aida.plato.data.CommentsService
import io.aida.plato.data.ContentCommentsService
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureCommentsService
import io.aida.plato.data.ForumCommentsService
import io.aida.plato.data.PollCommentsService
import io.aida.plato.models.ArticleTypes
import io.aida.plato.models.CommentEvent
import io.aida.plato.models.CommentList
import io.aida.plato.models.CommentSettings
import io.aida.plato.models.EventModel
import io.aida.plato.models.Post
import io.aida.plato.models.PostTypes
import io.aida.plato.app.R
import io.aida.plato.base.BaseFragment
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonParser
import java.util.Arrays

class PostCommentsFragment : BaseFragment() {

    private var overlay: View? = null
    private var overlayProgress: ProgressWheel? = null
    private var commentEdit: EditText? = null
    private var postingProgress: ProgressWheel? = null
    private var editContainer: View? = null
    private var list: RecyclerView? = null
    private var identity: String? = null
    private var featureId: String? = null

    private var dataSource: CommentsService? = null
    private var adapter: CommentsAdapter? = null
    /**
     * Read from the votable argument, false when absent, and passed unchanged to every
     * CommentsAdapter this fragment builds.
     */
    private var votable: Boolean = false
    private var type: String? = null

    override fun reloadContent() {
        reloadData()
    }

    override fun loadData() {
        fetchComments()
    }

    /**
     * Hides the list behind the overlay until a reply arrives. On failure the overlay goes and a
     * message says so; a return to the screen fetches again.
     */
    private fun fetchComments() {
        list!!.visibility = View.GONE
        overlay!!.visibility = View.VISIBLE
        overlayProgress!!.spin()
        // Each call rebuilds the adapter in setupList, so a reload after posting shows the list
        // the server returns rather than a local insert.
        dataSource!!.getComments(identity!!, object: DataCallback<CommentList> {
            override fun onError(errors: List<String>) {
                if( isActive ) {
                    overlay!!.visibility = View.GONE
                    ToastUtil.show(activity, strings().translate("comment.message.loading_error"))
                }
            }

            override fun onSuccess(data: CommentList) {
                if( isActive) {
                    list!!.visibility = View.VISIBLE
                    overlay!!.visibility = View.GONE

                    setupList( data )
                }
            }
        } );
    }

    private fun setupList( commentList: CommentList ) {
        val layoutManager = LinearLayoutManager(activity)
        // The adapter gets a default CommentSettings; no settings are fetched on this screen.
        adapter = CommentsAdapter(requireActivity(), appContext(), commentList, featureId, votable, CommentSettings() )
        list!!.layoutManager = layoutManager
        list!!.setHasFixedSize(true)
        list!!.adapter = decorateAdapter(adapter!!)
    }

    override fun setupInput() {
        postingProgress!!.visibility = View.GONE
        commentEdit!!.setOnEditorActionListener( object: TextView.OnEditorActionListener {
            override fun onEditorAction( v: TextView, actionId: Int, event: KeyEvent?) : Boolean {
                // Only the Done action is handled; any other action falls through to return false
                // and keeps its default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    val text = commentEdit!!.text.toString()
                    if( StringUtils.isBlank( text ) ) {
                        ToastUtil.show(activity, strings().translate("comment.message.validation"));
                        // Returning true consumes the action, so the editor does no default Done
                        // handling after the validation message.
                        return true
                    } else {
                        postingProgress!!.visibility = View.VISIBLE
                        postingProgress!!.spin()
                        dataSource!!.postComment( identity!!, text, object : DataCallback<String> {
                            override fun onError(errors: List<String>) {
                                // Unlike the other callbacks, this one tests only that the view
                                // exists, then hides the posting spinner and shows a snackbar; the
                                // typed text is kept.
                                if( view != null ) {
                                    postingProgress!!.visibility = View.GONE
                                    Snackbar.make(view!!, strings().translate("comment.message.error"), Snackbar.LENGTH_LONG).show()
                                }
                            }

                            override fun onSuccess(data: String) {
                                if( isActive ) {
                                    postingProgress!!.visibility = View.GONE
                                    // The field is cleared only on success, so text that failed to
                                    // post stays for another try.
                                    commentEdit!!.setText("")
                                    // This reload hides the list behind the overlay again while
                                    // the new comment list loads.
                                    fetchComments();
                                    // Let other screens know about the new comment
                                    EventBus.getDefault().post(CommentPostedEvent(data, type!!))
                                    Snackbar.make(requireView(), strings().translate("comment.message.success"), Snackbar.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }
                // Reached after a post starts, so the Done action is not consumed and its default
                // handling also runs.
                return false
            }
        } )

        // applyTheme sets the hint too, so which hint shows depends on which of the two runs last.
        if( !AppSession.isLoggedIn(requireActivity(), appContext() ) ) {
            commentEdit!!.isEnabled = false
            commentEdit!!.hint = strings().translate("comment.message.login_to_post")
        }
    }

    override fun bindViews() {
        list = requireView().findViewById<View>(R.id.list) as RecyclerView
        overlay = requireView().findViewById(R.id.overlay)
        commentEdit = requireView().findViewById<View>(R.id.comment_edit) as EditText
        postingProgress = requireView().findViewById<View>(R.id.posting_progress) as ProgressWheel
        overlayProgress = requireView().findViewById<View>(R.id.overlay_progress) as ProgressWheel
        editContainer = requireView().findViewById(R.id.edit_container)
    }

    override fun applyTheme() {
        themeHelper().applyPrimary(requireView())
        themeHelper().applyAccent(editContainer!!)
        themeHelper().applyTextColors( Arrays.asList<TextView>(commentEdit!!) )
        postingProgress!!.setBarColor(themeHelper().primaryColor())
        commentEdit!!.hint = strings().translate("comment.labels.comments_hint")
    }

    override fun getLayoutId(): Int {
        return R.layout.post_comments
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fragment created without arguments throws here, since arguments is force-unwrapped.
        arguments!!.apply {
            type = getString("type")
            identity = getString("identity")
            featureId = getString("feature_id")
            votable = getBoolean("votable", false )
        }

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
        // Pairs with the register in onViewCreated. greenrobot EventBus throws when a subscriber
        // is registered twice, so a recreated view needs this. It also stops events reaching the
        // fragment once its views are gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    // Delivered by the event bus this fragment registers with in onViewCreated
    fun onEvent(event: CommentPostedEvent) {
        // Only events whose getType() equals CommentEvent.POSTED are used; their content is parsed
        // as JSON into a CommentEvent, and any other type gives null and is dropped.
        val commentEvent = if( event.getType() == CommentEvent.POSTED) {
            CommentEvent(JsonParser.parse(event.getContent()))
        } else {
            null
        }
        // The adapter is null until the first load succeeds, so events that arrive earlier are
        // ignored.
        if( adapter != null && commentEvent != null ) {
            adapter!!.handleEvent(commentEvent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
    }
}
