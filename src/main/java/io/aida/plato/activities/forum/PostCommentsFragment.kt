/*
 * Shows one post with its vote buttons above the list of its comments, and lets the user add a
 * comment or toggle an up or down vote. onCreate reads the post JSON, identity, feature id and
 * votable flag from the arguments and picks a CommentsService by content type. The BaseFragment
 * overrides then find and tint the views, theme them and wire the listeners. Each resume redraws
 * the post and fetches the comments again. A vote click goes through UpVoteStore and
 * DownVoteStore, which keep the user's local vote record; the server's reply replaces the post
 * field, and the post is redrawn. New comments and vote changes are posted on the default EventBus
 * as CommentPostedEvent, and this fragment also receives those events and passes comment events to
 * the current adapter.
 */
package io.aida.plato.activities.forum

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pnikosis.materialishprogress.ProgressWheel
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import de.greenrobot.event.EventBus
import io.aida.plato.AppContext
import io.aida.plato.Level
import io.aida.plato.AppSession
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.activities.posts.CommentsAdapter
import io.aida.plato.app.R
import io.aida.plato.components.aspectviews.AspectImageView
import io.aida.plato.components.aspectviews.FitImageView
import io.aida.plato.data.CommentsService
import io.aida.plato.data.ContentCommentsService
import io.aida.plato.data.DataCallback
import io.aida.plato.data.DownVoteStore
import io.aida.plato.data.FeatureCommentsService
import io.aida.plato.data.ForumCommentsService
import io.aida.plato.data.PollCommentsService
import io.aida.plato.data.UpVoteStore
import io.aida.plato.models.ArticleTypes
import io.aida.plato.models.CommentEvent
import io.aida.plato.models.CommentList
import io.aida.plato.models.CommentSettings
import io.aida.plato.models.DownVote
import io.aida.plato.models.EventModel
import io.aida.plato.models.Post
import io.aida.plato.models.PostTypes
import io.aida.plato.models.UpVote
import io.aida.plato.base.BaseFragment
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.utils.json.JsonParser
import java.util.ArrayList
import java.util.Arrays
import java.time.format.DateTimeFormatter

class PostCommentsFragment : BaseFragment() {

    /**
     * Set once in onCreate from the "type" argument; it only chooses which CommentsService
     * implementation is built.
     */
    private var contentType: String? = null
    /**
     * Replaced by the server's JSON after every successful vote change, so the vote stores and the
     * redraw always use the latest copy.
     */
    private var post: Post? = null
    /**
     * Key passed to fetchComments and postComment, and sent with the event after a comment is
     * posted.
     */
    private var identity: String? = null
    private var featureId: String? = null
    private var recyclerView: RecyclerView? = null
    private var commentsService: CommentsService? = null
    private var commentsAdapter: CommentsAdapter? = null
    private lateinit var commentButton: ImageView
    private lateinit var upvoteButton: ImageView
    private lateinit var downvoteButton: ImageView
    private lateinit var upvoteCount: TextView
    private lateinit var commentsCount: TextView
    /**
     * These five bitmaps are tinted with the theme's primary color in findViews; the show* methods
     * only swap between them, so findViews must run first.
     */
    private var upvoteBitmap: Bitmap? = null
    private var downvoteBitmap: Bitmap? = null
    private var upvoteFilledBitmap: Bitmap? = null
    private var downvoteFilledBitmap: Bitmap? = null
    private var commentsBitmap: Bitmap? = null
    private var forumPostCard: View? = null
    private lateinit var timeFormatter: DateTimeFormatter
    private lateinit var sourceName: TextView
    private lateinit var createdTime: TextView
    private var editContainer: View? = null
    private lateinit var commentsLabel: TextView
    private lateinit var contentImage: FitImageView
    private lateinit var titleText: TextView
    private lateinit var commentEdit: EditText
    private lateinit var postingProgress: ProgressWheel
    private lateinit var overlayProgress: ProgressWheel
    private var overlay: View? = null
    private var bottomSeparator: View? = null
    private lateinit var topDescription: TextView
    private lateinit var dotIcon: ImageView
    private var bottomBar: View? = null
    /**
     * Read from arguments and passed on to every CommentsAdapter built in showComments.
     */
    private var votable: Boolean = false

    // A zero count is hidden; any other value is shown as is
    private fun formatCount(count: Int?) : String {
        return if(count == 0) {
            ""
        } else {
            count.toString()
        }
    }

    /**
     * Hides the list behind the overlay spinner until the fetch returns. On error the overlay goes
     * and a message says so; the next resume fetches again.
     */
    private fun loadComments() {
        // The list stays hidden and the overlay spins until a callback runs. The isActive checks
        // skip view updates when the fragment is no longer active by the time the reply arrives.
        recyclerView!!.visibility = View.GONE
        overlay!!.visibility = View.VISIBLE
        overlayProgress.spin()
        commentsService!!.fetchComments(identity!!, object : DataCallback<CommentList> {
            override fun onSuccess(data: CommentList) {
                if (isActive()) {
                    recyclerView!!.visibility = View.VISIBLE
                    overlay!!.visibility = View.GONE
                    // Builds a new adapter on every successful fetch instead of updating the old
                    // one.
                    showComments(data)
                }
            }

            override fun onError(errors: MutableList<String>?) {
                if (isActive()) {
                    overlay!!.visibility = View.GONE
                    ToastUtil.showError(activity, localizedStrings!!.translate("comment.message.loading_error"))
                }
            }

        })
    }

    /**
     * A store is built on each call from the current post's featureId, so after post is replaced,
     * later lookups use the new post's featureId.
     */
    private fun createUpVoteStore(context: Context?, appContext: Level): UpVoteStore {
        return UpVoteStore(context!!, appContext, post!!.featureId)
    }

    private fun createDownVoteStore(context: Context?, appContext: Level): DownVoteStore {
        return DownVoteStore(context!!, appContext, post!!.featureId)
    }

    private fun updateVoteCounts(post:Post) {
        // The image is only ever made visible here. resetPostViews hides it first, so a post with
        // no URL keeps it hidden.
        if (StringUtils.isNotEmpty(post.imageUrl)) {
            contentImage.visibility = View.VISIBLE
            loadImage(post.imageUrl!!)
        }

        val cCount = formatCount(post.commentsCount)
        commentsCount.text = cCount

        // For example, 0 comments gives "" for both the text and the description, while 12 gives
        // "12" and "12 Comments".
        commentsCount.contentDescription = if (StringUtils.isNotEmpty(cCount)) "$cCount Comments" else ""

        // The up vote count does not go through formatCount, so 0 shows as "0" and upCount is
        // never empty.
        val upCount = post.upvoteCount.toString()
        upvoteCount.text = upCount
        upvoteCount.contentDescription = if (StringUtils.isNotEmpty(upCount)) "$upCount Up Votes" else ""

        // The icons are set from the local stores only when the check calls onAction; otherwise
        // each button keeps the bitmap it already had.
        AccessChecker.checkAccessSilently(activity, getAppContext(), object : ActionCallback {
            override fun onAction() {
                // A vote counts as present when the local store holds an entry for this post id;
                // the server is not asked here.
                if (createUpVoteStore(activity, getAppContext()).find(post.id) != null) {
                    showUpVoteFilled()
                } else {
                    showUpVoteIdle()
                }
                if (createDownVoteStore(activity, getAppContext()).find(post.id) != null) {
                    showDownVoteFilled()
                } else {
                    showDownVoteIdle()
                }
            }
        } )

    }

    fun showDownVoteIdle() {
        this.downvoteButton.setImageBitmap(downvoteBitmap)
    }

    fun showUpVoteFilled() {
        this.upvoteButton.setImageBitmap(upvoteFilledBitmap)
    }

    private fun loadImage(url: String) {
        val creator: RequestCreator = Picasso.get().load(url)
        // The placeholder drawable shows while Picasso loads the URL asynchronously into
        // contentImage.
        creator.placeholder(R.drawable.image_loading_placeholder)
        creator.into(contentImage)
    }

    private fun showComments(comments: CommentList) {
        // The count comes from the fetched list's size, not from post.commentsCount.
        commentsLabel.text = "${comments.size}" + " comments"
        val manager = LinearLayoutManager(activity)
        commentsAdapter = CommentsAdapter(requireActivity(), getAppContext(), comments, featureId!!, votable, CommentSettings())
        recyclerView!!.layoutManager = manager
        recyclerView!!.setHasFixedSize(true)
        // The adapter is passed through the base fragment's getRecyclerView before it is attached.
        recyclerView!!.adapter = getRecyclerView(commentsAdapter!!)
    }

    private fun refreshPost() {
        // Resets first so that visibility left over from the previous post does not carry over;
        // displayPost then shows only the parts the current post has.
        resetPostViews()
        displayPost(this.post!!)
    }

    override fun onPreparePage() {
        loadPage()
    }

    override fun onResumePage() {
        // The post is redrawn before the comments are fetched again, so counts and vote icons
        // update even if the fetch fails.
        refreshPost()
        loadComments()
    }

    fun getDownvoteButton(): ImageView {
        return downvoteButton
    }

    fun getUpvoteButton(): ImageView {
        return upvoteButton
    }

    override fun setupPostView() {
        postingProgress.visibility = View.GONE
        // The feature must have a comment item for featureId; if it does not, the !! throws here.
        val commentItem = getAppContext().getDataStore(requireActivity()).getFeature().getCommentItem(featureId!!)!!

        val voteChecker = VoteChecker(commentItem.featureId)

        // The down vote button is shown only when VoteChecker allows down votes for the comment
        // item's feature.
        if (voteChecker.canDownVote()) {
            downvoteButton.visibility = View.VISIBLE
        } else {
            downvoteButton.visibility = View.GONE
        }

        this.commentEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME "done" action is handled. Empty text shows a warning and consumes
                // the action by returning true.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val text = commentEdit.text.toString()
                    if (StringUtils.isEmpty(text)) {
                        ToastUtil.showWarning(activity, localizedStrings!!.translate("comment.message.validation"))
                        return true
                    }
                    postingProgress.visibility = View.VISIBLE
                    postingProgress.spin()
                    // On success the field is cleared, the list is fetched again, and a
                    // CommentPostedEvent carries the server's reply. Other listeners can react to
                    // it, and so can this fragment's onEvent.
                    commentsService!!.postComment(identity!!, text, object : DataCallback<String> {
                        override fun onSuccess(data: String) {
                            if (isActive()) {
                                postingProgress.visibility = View.GONE
                                commentEdit.setText("")
                                loadComments()
                                EventBus.getDefault().post(CommentPostedEvent(data, identity!!))
                                ToastUtil.showSuccess(activity, localizedStrings!!.translate("comment.message.success"))
                            }
                        }
                        override fun onError(errors: MutableList<String>?) {
                            postingProgress.visibility = View.GONE
                            ToastUtil.showError(activity, localizedStrings!!.translate("comment.message.error"))
                        }
                    })
                }
                // Every path other than the empty-text warning returns false, including after a
                // post has started.
                return false
            }
        })

        this.upvoteButton.setOnClickListener {
            AccessChecker.checkAccess(activity, getAppContext(), object : ActionCallback {
                override fun onAction() {
                    val jsonBuilder = JsonBuilder()
                    jsonBuilder.put("user_id", AppSession.getUserId(requireActivity(), getAppContext()))
                    jsonBuilder.put("item_id", post!!.id)
                    val upVote = UpVote(jsonBuilder.build())
                    val upVoteStore = createUpVoteStore(activity, getAppContext())
                    val downVoteStore = createDownVoteStore(activity, getAppContext())
                    // The tap toggles: with no local up vote it creates one, otherwise it deletes
                    // the existing one. For example, if the user holds a down vote and taps up,
                    // the up icon fills at once at half opacity. On success the up vote is saved,
                    // the down vote is removed locally, the icons are set, and the post is rebuilt
                    // from the reply and redrawn.
                    if (upVoteStore.find(post!!.id) == null) {
                        // if downvote exists, remove it and swap the two
                        showUpVoteFilled() //optimistically show, assuming success
                        // Half opacity marks the request as pending; both callbacks set it back to
                        // 1.
                        upvoteButton.alpha = 0.5f
                        upVoteStore.create(post!!, object : DataCallback<String> {
                            override fun onError(errors: MutableList<String>?) {
                                upvoteButton.alpha = 1f
                                ToastUtil.showError(activity, "Up Vote failed")
                                // Undoes the filled icon that was shown before the request
                                // finished.
                                showUpVoteIdle()
                            }

                            override fun onSuccess(data: String) {
                                upvoteButton.alpha = 1f
                                // The local record is written only after the server accepts the
                                // vote, so the stores do not record a vote that failed.
                                upVoteStore.save(upVote, true)
                                val downVote = downVoteStore.find(post!!.id)
                                if (downVote != null) {
                                    downVoteStore.remove(downVote)
                                }
                                showDownVoteIdle()
                                showUpVoteFilled()

                                // The reply body is parsed as the updated post. refreshPost then
                                // redraws it, and updateVoteCounts re-reads the stores to set both
                                // icons.
                                post = Post(JsonParser.parse(data))
                                refreshPost()

                                // Unlike the comment path, this event is keyed by the new post's
                                // sourceId.
                                EventBus.getDefault().post(CommentPostedEvent(data, post!!.sourceId))
                            }

                        })

                    } else {
                        // Removal does not change the icon until the server replies, and a failure
                        // leaves the icon filled.
                        upvoteButton.alpha = 0.5f
                        upVoteStore.delete(post!!, object : DataCallback<String> {
                            override fun onError(errors: MutableList<String>?) {
                                upvoteButton.alpha = 1f
                                ToastUtil.showError(activity, "Post Removing Up Vote failed")
                            }

                            override fun onSuccess(data: String) {
                                upvoteButton.alpha = 1f
                                // Removes using the UpVote built from user_id and item_id above,
                                // not the instance returned by find.
                                upVoteStore.remove(upVote)
                                showUpVoteIdle()
                                post = Post(JsonParser.parse(data))
                                refreshPost()

                                EventBus.getDefault().post(CommentPostedEvent(data, post!!.sourceId))
                            }
                        })
                    }
                }
            } )
        }

        this.downvoteButton.setOnClickListener {
            AccessChecker.checkAccess(activity, getAppContext(), object : ActionCallback {
                override fun onAction() {
                    val jsonBuilder = JsonBuilder()
                    jsonBuilder.put("user_id", AppSession.getUserId(requireActivity(), getAppContext()))
                    jsonBuilder.put("item_id", post!!.id)
                    val downVote = DownVote(jsonBuilder.build())
                    val downVoteStore = createDownVoteStore(activity, getAppContext())
                    val upVoteStore = createUpVoteStore(activity, getAppContext())
                    // Mirrors the up vote handler with the roles swapped: a new down vote clears
                    // any local up vote on success, and a second tap deletes it.
                    if (downVoteStore.find(post!!.id) == null) {
                        //if upvote exists, remove it and swap the two
                        showDownVoteFilled()
                        downvoteButton.alpha = 0.5f
                        downVoteStore.create(post!!, object : DataCallback<String> {
                            override fun onError(errors: MutableList<String>?) {
                                downvoteButton.alpha = 1f
                                ToastUtil.showError(activity, "Down Vote failed")
                                // Undoes the filled down icon that was shown before the request
                                // finished.
                                showDownVoteIdle()
                            }

                            override fun onSuccess(data: String) {
                                downvoteButton.alpha = 1f
                                downVoteStore.save(downVote, true)
                                val upVote = upVoteStore.find(post!!.id)
                                if (upVote != null) {
                                    upVoteStore.remove(upVote)
                                }
                                showUpVoteIdle()
                                showDownVoteFilled()

                                post = Post(JsonParser.parse(data))
                                refreshPost()

                                EventBus.getDefault().post(CommentPostedEvent(data, post!!.sourceId))
                            }

                        })

                    } else {
                        downvoteButton.alpha = 0.5f
                        // As with up votes, the icon stays filled until the server confirms the
                        // removal.
                        downVoteStore.delete(post!!, object : DataCallback<String> {
                            override fun onError(errors: MutableList<String>?) {
                                downvoteButton.alpha = 1f
                                ToastUtil.showError(activity, "Post Removing Down Vote failed")
                            }

                            override fun onSuccess(data: String) {
                                downvoteButton.alpha = 1f
                                downVoteStore.remove(downVote)
                                showDownVoteIdle()
                                post = Post(JsonParser.parse(data))
                                refreshPost()

                                EventBus.getDefault().post(CommentPostedEvent(data, post!!.sourceId))
                            }

                        })
                    }
                }
            } )
        }

        // Signed-out users can see comments but cannot type a new one; the hint explains why.
        if (!AppSession.isLoggedIn(requireActivity(), getAppContext())) {
            commentEdit.isEnabled = false
            commentEdit.hint = localizedStrings!!.translate("comment.message.login_to_post")
        }
    }

    fun showUpVoteIdle() {
        this.upvoteButton.setImageBitmap(upvoteBitmap)
    }

    fun showDownVoteFilled() {
        this.downvoteButton.setImageBitmap(downvoteFilledBitmap)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // The arguments must include "type" and "post"; a missing bundle or missing post JSON
        // throws here.
        contentType = args!!.getString("type")
        post = Post(JsonParser.parse(args.getString("post")!!))
        identity = args.getString("identity")
        featureId = args.getString("feature_id")
        votable = args.getBoolean("votable", false)
        // If the type matches none of these four, commentsService stays null, and the !! in
        // loadComments will throw.
        if (contentType == Post.getType()) {
            commentsService = FeatureCommentsService(requireActivity() ,getAppContext(), featureId!!)
        } else if (contentType == EventModel.getType()) {
            commentsService = ForumCommentsService(requireActivity(), getAppContext())
        } else if (contentType == ArticleTypes.getType()) {
            commentsService = PollCommentsService(requireActivity(), getAppContext(), featureId!!)
        } else if (contentType == PostTypes.getType()) {
            commentsService = ContentCommentsService(requireActivity(), getAppContext(), featureId!!)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.forum_post_comments
    }

    override fun findViews() {

        // The casts require the layout to use these exact widget types; a mismatch throws
        // ClassCastException.
        recyclerView = requireView().findViewById<View>(R.id.list) as RecyclerView
        overlay = requireView().findViewById(R.id.overlay)
        commentEdit = requireView().findViewById<View>(R.id.comment_edit) as EditText
        postingProgress = requireView().findViewById<View>(R.id.posting_progress) as ProgressWheel
        overlayProgress = requireView().findViewById<View>(R.id.overlay_progress) as ProgressWheel
        editContainer = requireView().findViewById(R.id.edit_container)
        commentsLabel = requireView().findViewById<View>(R.id.comments_label) as TextView
        forumPostCard = requireView().findViewById(R.id.forum_post_card)
        sourceName = requireView().findViewById<View>(R.id.source_name) as TextView
        createdTime = requireView().findViewById<View>(R.id.created_time) as TextView
        topDescription = requireView().findViewById<View>(R.id.top_description) as TextView
        titleText = requireView().findViewById<View>(R.id.title_text) as TextView
        contentImage = requireView().findViewById<View>(R.id.content_image) as FitImageView
        dotIcon = requireView().findViewById<View>(R.id.dot) as ImageView
        commentButton = requireView().findViewById<View>(R.id.comment) as AspectImageView
        upvoteButton = requireView().findViewById<View>(R.id.upvote) as AspectImageView
        downvoteButton = requireView().findViewById<View>(R.id.downvote) as AspectImageView
        commentsCount = requireView().findViewById<View>(R.id.comments_count) as TextView
        upvoteCount = requireView().findViewById<View>(R.id.upvote_count) as TextView
        bottomSeparator = requireView().findViewById(R.id.bottom_separator)
        bottomBar = requireView().findViewById(R.id.bottom_bar)

        // Icons are tinted with the theme's primary color, and the dot with its accent color.
        this.commentsBitmap = ImageUtils.load(requireActivity(), R.drawable.comments, themeHelper.primary)
        commentButton.setImageBitmap(this.commentsBitmap)

        upvoteBitmap = ImageUtils.load(requireActivity(), R.drawable.upvote, themeHelper.primary)
        downvoteBitmap = ImageUtils.load(requireActivity(), R.drawable.downvote, themeHelper.primary)
        upvoteFilledBitmap = ImageUtils.load(requireActivity(), R.drawable.upvote_filled, themeHelper.primary)
        downvoteFilledBitmap = ImageUtils.load(requireActivity(), R.drawable.downvote_filled, themeHelper.primary)
        val dotBitmap = ImageUtils.load(requireActivity(), R.drawable.circle_selected, themeHelper.accent)

        upvoteButton.setImageBitmap(upvoteBitmap)
        downvoteButton.setImageBitmap(this.downvoteBitmap)

        dotIcon.setImageBitmap(dotBitmap)
        // Times are formatted in the app's configured time zone, not the device's.
        val timeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a").withZone(AppContext.getTimeZone(requireActivity(), getAppContext()))
        this.timeFormatter = timeFormatter
        // The translate calls elsewhere dereference localizedStrings with !!, so this assignment
        // must run before any of them.
        localizedStrings = LocalizedStrings(requireActivity(), getAppContext())
        // The list sits inside another scrolling parent, so nested scrolling is turned off and the
        // outer view scrolls as one.
        recyclerView!!.isNestedScrollingEnabled = false
        contentImage.reset()
    }

    override fun applyTheme() {
        themeHelper.applyBackground(requireView())
        themeHelper.applyEditContainer(editContainer!!)
        themeHelper.applyTextViews(Arrays.asList<TextView>(commentEdit))
        postingProgress.setBarColor(themeHelper.accent)
        commentEdit.hint = localizedStrings!!.translate("comment.labels.comments_hint")
        bottomSeparator!!.setBackgroundColor(themeHelper.accent)
        // The card's theme is applied to the source, time, description and comment count texts;
        // the second list passed is empty.
        themeHelper.applyCard(forumPostCard!!, Arrays.asList(sourceName, createdTime, topDescription, commentsCount), ArrayList<TextView>())
    }

    fun resetPostViews() {
        forumPostCard!!.visibility = View.VISIBLE
        // The image and the separator start hidden. updateVoteCounts shows the image again when
        // the post has a URL, but nothing shown here makes the separator visible.
        contentImage.visibility = View.GONE
        bottomSeparator!!.visibility = View.GONE
        topDescription.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration and unregistration are tied to the view's lifetime, so onEvent only runs
        // while the views exist.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    fun displayPost(timelineItem: Post) {
        // timeFormatter is lateinit and is set in findViews; calling this earlier throws.
        val cTime = timeFormatter.format(timelineItem.createdTime)
        createdTime.text = cTime
        if (StringUtils.isNotEmpty(timelineItem.description)) {
            topDescription.visibility = View.VISIBLE
            topDescription.text = timelineItem.description
        } else {
            topDescription.visibility = View.GONE
        }
        if (StringUtils.isNotEmpty(timelineItem.title)) {
            titleText.visibility = View.VISIBLE
            titleText.text = timelineItem.title
        } else {
            titleText.visibility = View.GONE
        }
        sourceName.text = timelineItem.sourceName
        // Keeps the field in step with whatever post was last drawn.
        post = timelineItem
        updateVoteCounts(timelineItem)
    }

    /**
     * greenrobot EventBus delivers this by the onEvent method name on the posting thread. Only
     * events whose type equals CommentEvent's type are parsed. All others, and any event that
     * arrives before the first adapter exists, are ignored.
     */
    fun onEvent(event: CommentPostedEvent) {
        val commentEvent = if (event.type == CommentEvent.getType()) {
            CommentEvent(JsonParser.parse(event.data))
        } else {
            null
        }
        if (commentsAdapter != null && commentEvent != null) {
            commentsAdapter!!.onEvent(commentEvent)
        }
    }
}
