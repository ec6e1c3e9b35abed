/*
 * Shows a single timeline item, either a post or an event, in a modal screen using one
 * TimelineComponent bound at position 0. Unlike the post-only screen, the item and its likes,
 * comments and share flags arrive in the launching intent. When the type is the post type and no
 * inline data is given, the post is fetched by id through FeatureCommentsService, behind loading
 * and retry overlays. Any other type must carry its JSON inline and is built as an EventModel.
 * EventBus events refresh the shown counts and reload a matching post.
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
import io.aida.plato.components.timeline.TimelineComponent
import io.aida.plato.components.timeline.TimelineViewHolder
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureCommentsService
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.ViewUtil
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.BaseModel
import io.aida.plato.models.EventModel
import io.aida.plato.models.Post
import io.aida.plato.models.TimelineItem
import io.aida.plato.app.R
import java.util.Arrays

class TimelineItemModalActivity : BaseActivity() {

    private lateinit var presenter: FeatureCommentsService
    private var itemId: String? = null
    private var featureId: String? = null
    /**
     * Set in onCreate from inline data, or later by a successful fetch; loadOrRefresh uses it to
     * skip the network.
     */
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
    private var timelineComponent: TimelineComponent<TimelineViewHolder>? = null
    private var showLikes: Boolean = false
    private var showComments: Boolean = false
    private var showShare: Boolean = false
    /**
     * Comes from the "type" extra; it selects the model class in onCreate and in the
     * CommentPostedEvent handler.
     */
    private var type: String? = null

    // A zero count is shown as empty text
    private fun formatCount(count: Int?): String {
        // Example: a count of 0 gives an empty string, while 12 gives "12".
        if (count != null && count == 0)
            return ""
        return count.toString()
    }

    private fun buildTimeline() {
        // Creates a new component over container on every call, using the flags taken from the
        // intent, and binds the loaded item at position 0.
        timelineComponent = TimelineComponent<TimelineViewHolder>(container, getApp(), this, getThemeHelper(), false, false, showComments, showLikes, showShare, null, null, ArrayList<String>())
        timelineComponent!!.initialize()
        timelineComponent!!.bind(0, timelineItem!!)
        timelineComponent!!.getView().requestLayout()
    }

    override fun loadData() {
        refresh()
    }

    /**
     * Hides the content and the retry overlay, spins the loading overlay, then fetches by itemId.
     * Success builds the timeline and shows the container; failure shows a localized toast and the
     * retry overlay.
     */
    protected fun loadItem(showProgress: Boolean) {
        container.visibility = View.GONE
        retryOverlay.visibility = View.GONE
        loadingOverlay.visibility = View.VISIBLE
        progressWheel.spin()
        presenter.fetchItem(itemId!!, object : DataCallback<String> {

            override fun onSuccess(data: String) {
                // Always parsed as a Post whatever the type extra says; a fetch only starts on
                // post-type screens opened without inline data.
                timelineItem = Post(JsonParser.parse(data))
                buildTimeline()
                loadingOverlay.visibility = View.GONE
                container.visibility = View.VISIBLE
            }

            override fun onFailure(codes: List<String>) {
                ToastUtil.show(this@TimelineItemModalActivity, getLocalization().translate("post.message.loading_error"))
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

    override fun loadOrRefresh() {
        // Example: opened with a data extra, the item is already set, so the component is built
        // with no request; opened with only item_id, the first call fetches it.
        if (timelineItem != null)
            buildTimeline()
        else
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
        // data may be null; the ids are read whatever the type is.
        val data = extra!!.getString("data")
        itemId = extra.getString("item_id")
        featureId = extra.getString("feature_id")
        // Bundle.getBoolean yields false for any flag missing from the extras, which hides that
        // action.
        showLikes = extra.getBoolean("show_likes")
        showComments = extra.getBoolean("show_comments")
        showShare = extra.getBoolean("show_share")
        type = extra.getString("type")
        if (type == Post.getTypeName()) {
            // The service is created only for post-type screens.
            presenter = FeatureCommentsService(this, getApp(), featureId!!)
            // Inline data takes precedence over item_id: if both are given, no fetch is needed.
            if (data != null)
                timelineItem = Post(JsonParser.parse(data))
            else if (itemId == null) {
                throw RuntimeException("Either data or item_id should be present")
            }
        } else {
            // Any type other than the post type needs inline data; the !! throws if it is absent.
            timelineItem = EventModel(JsonParser.parse(data!!))
        }
        // Registering lets the onEvent methods receive events until onDestroy unregisters.
        EventBus.getDefault().register(this)
        setup()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Only the post and event types yield a model; for any other type the shown counts stay
     * unchanged.
     */
    fun onEvent(event: CommentPostedEvent) {
        var item: BaseModel? = null
        if (type == Post.getTypeName())
            item = Post(JsonParser.parse(event.getData()))
        if (type == EventModel.getTypeName())
            item = EventModel(JsonParser.parse(event.getData()))
        if (item != null) {
            // Only the two count views are updated; the component is not rebuilt.
            timelineComponent!!.getLikesCountView().text = formatCount(item.getLikesCount())
            timelineComponent!!.getCommentsCountView().text = formatCount(item.getCommentsCount())
        }
    }

    override fun onPause() {
        if (timelineComponent != null) {
            // The component is paused and then released; onResume only calls resume on it.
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
