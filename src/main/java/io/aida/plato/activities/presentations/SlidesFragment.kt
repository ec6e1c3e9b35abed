/*
 * Shows a presentation's slides one at a time, with next and previous buttons, a progress bar and
 * a toggle between fullscreen landscape and portrait. onCreate parses the presentation JSON from
 * the arguments and picks the starting index. findViews fills the lateinit view fields, so it has
 * to run before applyTheme, bindListeners or any slide display. Button taps and the end of a
 * YouTube video call goToNextSlide. That method either advances and calls showSlide, or, past the
 * last slide, launches the presentation's event or finishes the activity. showSlide releases any
 * earlier player, binds the slide and, on the last slide, records a view through the item store.
 */
package io.aida.plato.activities.presentations

import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.squareup.picasso.Picasso
import io.aida.plato.AppSession
import io.aida.plato.base.BaseFragment
import io.aida.plato.components.aspectviews.AspectImageTarget
import io.aida.plato.store.ItemStore
import io.aida.plato.store.core.AnswerRepository
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.ArticleTypes
import io.aida.plato.models.EventModel
import io.aida.plato.models.Slide
import io.aida.plato.models.ViewRecord
import io.aida.plato.app.R
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.util.Arrays

class SlidesFragment : BaseFragment() {
    /**
     * Store id used by recordView, which dereferences it with !!, so the "feature_id" argument
     * must be present before the last slide is shown.
     */
    private var featureId: String? = null
    private lateinit var presentation: ArticleTypes
    /**
     * Zero-based index of the slide on screen, moved by the buttons and by a finished video before
     * showSlide is called.
     */
    private var slideIndex: Int = 0
    /**
     * Taken from "slide_position" with default 0; it must be a valid index, because showSlide
     * reads slides[index] directly.
     */
    private var startSlide: Int = 0

    private lateinit var nextButton: ImageView
    private lateinit var previousButton: ImageView
    private lateinit var description: TextView
    private lateinit var title: TextView
    private lateinit var subtext: TextView
    private lateinit var contentImage: ImageView
    private lateinit var youtubeLayout: FrameLayout
    private lateinit var expandButton: ImageView

    private lateinit var progressBar: MaterialProgressBar
    private lateinit var container: LinearLayout
    private lateinit var bottomBar: LinearLayout
    private var bottomBarBorder: View? = null
    private lateinit var textContainer: ScrollView
    private lateinit var frame: RelativeLayout

    /**
     * Set when a YouTube player finishes initializing; showSlide releases it on every slide change
     * so playback does not carry over.
     */
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Toggled by the expand button and read by the frame tap handler and its delayed hide.
     */
    private var fullscreen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment needs an arguments bundle, and "presentation" must hold a non-null JSON
        // string for ArticleTypes.
        val arguments = arguments!!

        this.featureId = arguments.getString("feature_id")

        val presentationString = arguments.getString("presentation")!!
        val jsonObject = JsonParser.parse(presentationString)
        this.presentation = ArticleTypes(jsonObject)
        this.startSlide = arguments.getInt("slide_position", 0)
        this.slideIndex = startSlide
    }

    override fun onRefresh() {

    }

    override fun getLayoutResId(): Int {
        return R.layout.slides
    }

    /**
     * Runs only through AccessChecker's callback, then saves a ViewRecord of user id and item id
     * when find returns null for the presentation id, so revisiting the last slide adds nothing
     * once a record is found.
     */
    private fun recordView() {
        AccessChecker.checkAccess(activity, appContext, object : ActionCallback {
            override fun call() {
                val itemRepository: AnswerRepository<ViewRecord> = ItemStore(requireActivity(), featureId!!, appContext)
                val recordResponse = itemRepository.find(presentation.id)
                if (recordResponse == null) {
                    val jsonBuilder = JsonBuilder()
                    jsonBuilder.put("user_id", AppSession.getUserId(requireActivity(), appContext))
                    jsonBuilder.put("item_id", presentation.id)
                    val keyValue = jsonBuilder.build()
                    val viewRecord = ViewRecord(keyValue)
                    itemRepository.save(viewRecord)
                }
            }
        })
    }

    /**
     * Requires a non-null slideshow. With 5 slides, index 4 is the last, so a tap there launches
     * the event screen with the event's fields and the presentation id, or closes the activity
     * when there is no event.
     */
    private fun goToNextSlide() {
        val slideCount = this.presentation.slideshow!!.slideCount
        //The index is zero indexed.
        if (slideIndex == slideCount - 1) {
            val event = this.presentation.event
            if (event != null) {
                EventModel.launch(requireActivity(), appContext, event.getTitle(), event.getText(), event.getImageUrl(), event.getExternalUrl(), event.getMobileUrl(), presentation.id)
            } else {
                requireActivity().finish()
            }
        } else {
            slideIndex += 1
            showSlide(slideIndex)
        }
    }

    private fun showStartSlide() {
        showSlide(startSlide)
    }

    /**
     * Title and description are always overwritten, and subtext is set to GONE when empty so it
     * leaves no gap. A slide that is neither image nor YouTube leaves the media views as they
     * were.
     */
    private fun bindSlide(slide: Slide) {
        description.text = slide.description

        if (StringUtils.isNotEmpty(slide.subtext)) {
            subtext.visibility = View.VISIBLE
            subtext.text = slide.subtext
        } else {
            subtext.visibility = View.GONE
        }
        title.text = slide.title

        if (slide.isImageSlide) {
            contentImage.visibility = View.VISIBLE
            youtubeLayout.visibility = View.GONE

            // With an empty URL no load starts, so the image view keeps whatever it showed before.
            if (StringUtils.isNotEmpty(slide.imageUrl)) {
                Picasso.get()
                        .load(slide.imageUrl)
                        .into(AspectImageTarget(activity, contentImage, false))
            }
        } else if (slide.isYoutubeSlide) {
            val videoId = slide.youtubeUrl

            if (StringUtils.isNotEmpty(videoId)) {
                // Each YouTube slide creates a fresh player fragment that replaces the previous
                // one in youtube_layout.
                val fragment = YouTubePlayerSupportFragment.newInstance()
                val ft = childFragmentManager.beginTransaction()
                ft.replace(R.id.youtube_layout, fragment)
                ft.commit()

                //Add a placeholder image
                contentImage.setImageResource(R.drawable.image_loading_placeholder)

                // The placeholder stays visible until onInitializationSuccess hides the image and
                // shows the player container.
                fragment.initialize(getString(R.string.youtube_api_key), YouTubeInitListener(videoId))
            } else {
                // An empty video id leaves no playable media, so only a toast from the strings
                // table is shown.
                ToastUtil.show(activity, strings.get("presentation.message.error"))
            }

        }
    }

    /**
     * Besides binding the slide, it dims the previous button to 0.5 on the first slide and
     * switches the next icon to a finish flag on the last. That mirrors goToNextSlide, which
     * leaves the slideshow there.
     */
    private fun showSlide(slideIndex: Int) {
        //Show the progress index
        var slideshow = this.presentation.slideshow!!
        // The percentage is rounded up. With 3 slides, index 0 gives 34 and index 2 gives 100.
        var currentProgress = Math.ceil((slideIndex + 1) * 100.0 / slideshow.slideCount).toInt()

        progressBar.progress = currentProgress

        if (youTubePlayer != null) {
            youTubePlayer!!.release()
        }

        val slideCount = this.presentation.slideshow!!.slideCount
        nextButton.alpha = 1.0f
        previousButton.alpha = 1.0f

        if (slideIndex == 0) {
            previousButton.alpha = 0.5f
        }

        if (slideIndex == slideCount - 1) {
            //Show the finish flag
            val finishImage = ImageUtils.tintedBitmap(requireActivity(), R.drawable.finish_flag_filled, themeHelper.iconColor)
            nextButton.setImageBitmap(finishImage)
        } else {
            nextButton.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.forward, themeHelper.iconColor))
        }

        val slide = presentation.slideshow!!.slides[slideIndex]
        bindSlide(slide)

        // Checks the field, not the parameter; the button handlers update the field before
        // calling, so both match on those paths.
        if (this.slideIndex == slideCount - 1) {
            //Record the view as soon as the last slide is reached.
            this.recordView()
        }
    }

    /**
     * Shows the starting slide first, then tells the base class loading is done.
     */
    override fun onContentReady() {
        showStartSlide()
        this.onLoaded()
    }

    override fun bindListeners() {
        // The cast throws if the host is another activity type, and the expand handler's !! also
        // needs a host, so this fragment expects SlidesModalActivity.
        val slidesModalActivity = getActivity() as SlidesModalActivity?

        nextButton.setOnClickListener {
            goToNextSlide()
        }

        previousButton.setOnClickListener {
            // Stops at index 0; the dimmed alpha alone would not block the tap.
            if (slideIndex != 0) {
                slideIndex -= 1
                showSlide(slideIndex)
            }
        }

        expandButton.setOnClickListener {

            // Entering fullscreen forces landscape and hides the progress bar, text and bottom
            // bar. Leaving forces portrait and restores them, and the icon swaps between collapse
            // and expand.
            if (!fullscreen) {
                //Full screen.
                slidesModalActivity!!.enterFullScreen()
                slidesModalActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                progressBar.visibility = View.GONE
                textContainer.visibility = View.GONE
                bottomBar.visibility = View.GONE
                val collapseImage = ImageUtils.tintedBitmap(requireActivity(), R.drawable.collapse, themeHelper.iconColor)
                expandButton.setImageBitmap(collapseImage)
                fullscreen = true
            } else {
                //Not full screen
                slidesModalActivity!!.exitFullScreen()
                slidesModalActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                progressBar.visibility = View.VISIBLE
                textContainer.visibility = View.VISIBLE
                bottomBar.visibility = View.VISIBLE
                val expandImage = ImageUtils.tintedBitmap(requireActivity(), R.drawable.expand, themeHelper.iconColor)
                expandButton.setImageBitmap(expandImage)
                fullscreen = false
            }
        }

        frame.setOnClickListener {
            // Outside fullscreen the bar is already visible, so a tap changes nothing there.
            bottomBar.visibility = View.VISIBLE

            if (fullscreen) {
                // In fullscreen, a tap shows the bar for 3000 ms. Each tap posts its own hide,
                // which does nothing once fullscreen has been left.
                bottomBar.postDelayed({ if (fullscreen) bottomBar.visibility = View.GONE }, 3000)
            }
        }
    }

    override fun findViews() {
        // Every lateinit view field is assigned here; using one before this point throws.
        nextButton = requireView().findViewById(R.id.next)
        previousButton = requireView().findViewById(R.id.previous)
        expandButton = requireView().findViewById(R.id.expand)
        container = requireView().findViewById(R.id.container)
        bottomBar = requireView().findViewById(R.id.bottom_bar)
        bottomBarBorder = requireView().findViewById(R.id.bottom_bar_border)
        frame = requireView().findViewById(R.id.frame)
        description = requireView().findViewById(R.id.description)
        title = requireView().findViewById(R.id.title)
        subtext = requireView().findViewById(R.id.subtext)
        contentImage = requireView().findViewById(R.id.content_image)
        youtubeLayout = requireView().findViewById(R.id.youtube_layout)
        textContainer = requireView().findViewById(R.id.text_container)
        progressBar = requireView().findViewById(R.id.progress)

        // Starts in the image layout, which YouTube slides switch only after their player
        // initializes.
        contentImage.visibility = View.VISIBLE
        youtubeLayout.visibility = View.GONE
    }

    override fun applyTheme() {
        this.themeHelper.applyTo(requireView())

        /** Style the header labels  */
        val headerLabels = Arrays.asList<TextView>(description, title, subtext)
        this.themeHelper.styleTextViews(container, headerLabels, ArrayList())

        this.themeHelper.styleBar(bottomBar, ArrayList())
        // bottomBarBorder is nullable, but here it is dereferenced with !!, so the layout must
        // contain bottom_bar_border.
        this.bottomBarBorder!!.setBackgroundColor(themeHelper.borderColor)


        // Sets the forward icon as an initial state; showSlide replaces it on every slide,
        // including with the finish flag.
        nextButton.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.forward, themeHelper.iconColor))
        previousButton.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.back_ios, themeHelper.iconColor))
        expandButton.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.expand, themeHelper.iconColor))

        // SRC_IN keeps the drawable's shape and paints it entirely in the theme's progress color.
        progressBar.progressDrawable.setColorFilter(themeHelper.progressColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * One listener per YouTube slide, holding that slide's video id. Its ready flag starts false,
     * and no code shown here changes it.
     */
    internal inner class YouTubeInitListener(private val videoId: String) : YouTubePlayer.OnInitializedListener {
        private var ready = false

        override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
            this@SlidesFragment.youTubePlayer = youTubePlayer
            contentImage.visibility = View.GONE
            youtubeLayout.visibility = View.VISIBLE
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
            // A restored player keeps its own playback state, so the video is cued and started
            // only on a fresh initialization.
            if (!wasRestored) {
                youTubePlayer.cueVideo(this.videoId)
                youTubePlayer.play()
            }
            // Attached on every success so a finished video can advance the slideshow.
            youTubePlayer.setPlayerStateChangeListener(PlayerEventListener())
        }

        override fun onInitializationFailure(provider: YouTubePlayer.Provider, youTubeInitializationResult: YouTubeInitializationResult) {
            // The slide keeps showing the loading placeholder, and the toast shows the result's
            // string form.
            ToastUtil.show(activity, youTubeInitializationResult.toString())
        }

        /**
         * Only onVideoEnded acts; the other callbacks are required by the interface and left
         * empty.
         */
        internal inner class PlayerEventListener : YouTubePlayer.PlayerStateChangeListener {

            override fun onLoading() {

            }

            override fun onLoaded(s: String) {

            }

            override fun onAdStarted() {

            }

            override fun onVideoStarted() {

            }

            // Moves on to the next slide unless the listener was marked ready
            override fun onVideoEnded() {
                if (!ready) {
                    goToNextSlide()
                }
            }

            override fun onError(errorReason: YouTubePlayer.ErrorReason) {}
        }
    }
}
