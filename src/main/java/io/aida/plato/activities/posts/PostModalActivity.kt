/*
 * Shows a single post in a modal screen: it reads the post and feature ids from the launching
 * intent, fetches the post's JSON through FeatureCommentsService and renders it with one
 * TimelineComponent bound at position 0. Whether likes, comments and share appear comes from the
 * feature's settings. While the fetch runs, a loading overlay hides the content; a failure swaps
 * it for a retry overlay whose button repeats the fetch. EventBus events keep the shown counts
 * current and reload the screen when the same post changes.
 */
package io.aida.plato.activities.posts

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.pnikosis.materialishprogress.ProgressWheel
import de.greenrobot.event.EventBus
import io.aida.plato.activities.navigation.BaseActivity
import io.aida.plato.activities.timeline.TimelineFlags
import io.aida.plato.components.timeline.TimelineComponent
import io.aida.plato.components.timeline.TimelineViewHolder
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureCommentsService
import io.aida.plato.data.FeatureProvider
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.ViewUtil
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.BaseModel
import io.aida.plato.models.EventModel
import io.aida.plato.models.Post
import io.aida.plato.models.TimelineItem
import io.aida.plato.app.R
import java.util.Arrays

class PostModalActivity : BaseActivity() {

    private lateinit var presenter: FeatureCommentsService
    private var itemId: String? = null
    private var featureId: String? = null
    private var timelineItem: TimelineItem? = null
    private lateinit var container: View
    private lateinit var loadingOverlay: View
    private lateinit var retryOverlay: View
    private lateinit var retryButton: Button
    private lateinit var retryContainer: View
    private lateinit var retryText: TextView
    private lateinit var loadingContainer: View
    private lateinit var loadingText: TextView
    private lateinit var progressWheel: ProgressWheel
    private lateinit var tabLayout: TabLayout
    /**
     * Null until the first successful fetch builds it in buildTimeline; onPause and onResume check
     * for null before using it.
     */
    private var timelineComponent: TimelineComponent<TimelineViewHolder>? = null
    private var showLikes: Boolean = false
    private var showComments: Boolean = false
    private var showShare: Boolean = false
    /**
     * Fixed to the Post type name, so in the CommentPostedEvent handler only the Post branch can
     * match.
     */
    private var type: String? = Post.getTypeName()

    // A zero count is shown as empty text
    private fun formatCount(count: Int?): String {
        // Example: a count of 0 gives an empty string, while 7 gives "7".
        if (count != null && count == 0)
            return ""
        return count.toString()
    }

    private fun buildTimeline() {
        // Creates a new component over container on every call and passes the three flags read in
        // onCreate; it then binds the single loaded item at position 0.
        timelineComponent = TimelineComponent<TimelineViewHolder>(container, getApp(), this, getThemeHelper(), false, false, showComments, showLikes, showShare, null, null, ArrayList<String>())
        timelineComponent!!.initialize()
        timelineComponent!!.bind(0, timelineItem!!)
        timelineComponent!!.getView().requestLayout()
    }

    override fun loadData() {
        refresh()
    }

    /**
     * Hides the content and the retry overlay and shows the spinning loading overlay, then fetches
     * by itemId. The callback either builds the timeline and reveals the container, or shows a
     * localized toast and the retry overlay.
     */
    protected fun loadItem(showProgress: Boolean) {
        container.visibility = View.GONE
        retryOverlay.visibility = View.GONE
        loadingOverlay.visibility = View.VISIBLE
        progressWheel.spin()
        presenter.fetchItem(itemId!!, object : DataCallback<String> {

            override fun onSuccess(data: String) {
                // The response string is parsed as JSON and wrapped as a Post, replacing any item
                // shown before.
                timelineItem = Post(JsonParser.parse(data))
                buildTimeline()
                loadingOverlay.visibility = View.GONE
                container.visibility = View.VISIBLE
            }

            override fun onFailure(codes: List<String>) {
                ToastUtil.show(this@PostModalActivity, getLocalization().translate("post.message.loading_error"))
                loadingOverlay.visibility = View.GONE
                retryOverlay.visibility = View.VISIBLE
            }
        })
    }

    protected fun getLoadingOverlay(): View {
        return loadingOverlay
    }

    protected fun getRetryOverlay(): View {
        return retryOverlay
    }

    /**
     * Always fetches again, even when an item is already loaded.
     */
    override fun loadOrRefresh() {
        loadItem(true)
    }

    override fun bindViews() {
        container = findViewById(R.id.container)
        tabLayout = findViewById(R.id.tabs)
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingContainer = findViewById<View>(R.id.loading_container)
        loadingText = findViewById(R.id.loading_text)
        progressWheel = findViewById(R.id.progress_wheel)
        retryOverlay = findViewById(R.id.retry_overlay)
        retryContainer = findViewById<View>(R.id.retry_container)
        retryText = findViewById(R.id.retry_text)
        retryButton = findViewById(R.id.retry)

        // Both overlays start hidden; loadItem decides which one to show.
        loadingOverlay.visibility = View.GONE
        retryOverlay.visibility = View.GONE

        retryButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Retrying repeats the same fetch by the same itemId.
                loadItem(true)
            }
        })

        val layoutAppBar = findViewById<View>(R.id.appbarlayout) as ViewGroup
        ViewUtil.adjustAppBar(layoutAppBar)
    }

    override fun applyTheme() {
        val themeHelper = getThemeHelper()
        themeHelper.applyBackground(container)
        tabLayout.setBackgroundColor(themeHelper.getToolbarColor())
        tabLayout.setSelectedTabIndicatorColor(themeHelper.getTabIndicatorColor())
        themeHelper.styleButtons(Arrays.asList<Button>(retryButton))
        themeHelper.styleContainer(retryContainer, Arrays.asList<TextView>(retryText), ArrayList<TextView>())
        themeHelper.styleContainer(loadingContainer, Arrays.asList<TextView>(loadingText), ArrayList<TextView>())
        progressWheel.setBarColor(themeHelper.getProgressBarColor())
    }

    override fun getLayoutId(): Int {
        return R.layout.timeline_item
    }

    override fun getSubtitle(): String {
        return ""
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val extra = intent.extras
        // The extras must be present; the !! throws otherwise.
        itemId = extra!!.getString("item_id")
        featureId = extra.getString("feature_id")
        // Throws if feature_id is missing or if the app config has no feature with that id.
        val feature = FeatureProvider(this, getApp()).getAppConfig().findFeature(featureId!!)!!
        val featureFlags = TimelineFlags(feature.getSettings())
        showLikes = featureFlags.isLikesEnabled()
        showComments = featureFlags.isCommentsEnabled()
        showShare = featureFlags.isShareEnabled()
        presenter = FeatureCommentsService(this, getApp(), featureId!!)
        // This check runs before registration and setup, so an activity without item_id fails
        // before any view is set up or any event is received.
        if (itemId == null) {
            throw RuntimeException("item_id should be present")
        }
        // Registering lets the onEvent methods receive CommentPostedEvent and ItemChangedEvent
        // posts until onDestroy unregisters.
        EventBus.getDefault().register(this)
        setup()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Parses the event payload into a new model and copies only its likes and comments counts into
     * the existing component's count views, without rebuilding the component.
     */
    fun onEvent(event: CommentPostedEvent) {
        var item: BaseModel? = null
        if (type == Post.getTypeName())
            item = Post(JsonParser.parse(event.getData()))
        if (type == EventModel.getTypeName())
            item = EventModel(JsonParser.parse(event.getData()))
        if (item != null) {
            timelineComponent!!.getLikesCountView().text = formatCount(item.getLikesCount())
            timelineComponent!!.getCommentsCountView().text = formatCount(item.getCommentsCount())
        }
    }

    override fun onPause() {
        // The component is paused and then released; onResume only calls resume on it.
        if (timelineComponent != null) {
            timelineComponent!!.pause()
            timelineComponent!!.release()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (timelineComponent != null) {
            timelineComponent!!.resume()
        }
    }

    fun onEvent(event: ItemChangedEvent) {
        // Reloads only when the event concerns a Post, this screen shows posts, an item is loaded,
        // and the parsed payload compares equal to that item.
        if (event.getType() == Post.getTypeName() && type == Post.getTypeName() && timelineItem != null && Post(JsonParser.parse(event.getData())) == timelineItem) {
            reload()
        }
    }
}
