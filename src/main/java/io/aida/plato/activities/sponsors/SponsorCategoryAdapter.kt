/*
 * Feeds a RecyclerView with the sponsors of every filtered category as one flat list, with sticky
 * headers showing each sponsor's category. getItemCount, onBindViewHolder and getHeaderId all read
 * filtered() cast to SponsorCategories, so adapter positions count sponsors, not categories. A
 * position is mapped to its category index both for the header ID and for the header title, so the
 * two stay in step. Each row shows either a cover card or a no-cover card, and tapping it opens
 * SponsorModalActivity for the bound sponsor. Theme styling is applied once when a holder is
 * created, and binding only sets content.
 */
package io.aida.plato.activities.sponsors

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.aida.plato.Level
import io.aida.plato.app.R
import io.aida.plato.components.adapters.BaseRecyclerAdapter2
import io.aida.plato.components.adapters.CategoryListener
import io.aida.plato.components.aspectviews.AspectImageTarget
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.models.Feature
import io.aida.plato.models.Sponsor
import io.aida.plato.models.SponsorCategories
import io.aida.plato.models.SponsorCategory
import io.aida.plato.data.FeatureProvider
import io.aida.plato.base.BaseViewHolder
import io.aida.plato.base.ThemeHelper

import java.util.Arrays

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter

class SponsorCategoryAdapter(private val context: Context, sponsorCategories: SponsorCategories, listener: CategoryListener, layout: View, private val level: Level, featureId: String) : BaseRecyclerAdapter2<SponsorCategory, SponsorCategoryAdapter.SponsorViewHolder>(context, level, sponsorCategories, listener, layout),
        StickyHeaderAdapter<SponsorCategoryAdapter.HeaderViewHolder> {

    private val inflater: LayoutInflater
    private val viewThemer: ThemeHelper
    /**
     * Read once at construction and fixed for the adapter's lifetime; supplies the default logo
     * URL for sponsors without their own logo.
     */
    private val featureModel: Feature


    init {
        this.inflater = LayoutInflater.from(context)
        this.viewThemer = ThemeHelper(context, level)

        val provider = FeatureProvider(context, level)
        this.featureModel = provider.feature
    }

    override fun onBindHeaderViewHolder(headerViewHolder: SponsorCategoryAdapter.HeaderViewHolder, i: Int) {
        val sponsorCategories = (filtered() as SponsorCategories)
        // The position is a sponsor position, so it is first turned into a category index and only
        // then used to index filtered(), whose elements are categories.
        val category = filtered()[sponsorCategories.getCategoryIndexForSponsorAt(i)]
        headerViewHolder.title.text = category.title
    }

    override fun onBindViewHolder(holder: SponsorViewHolder, i: Int) {
        val sponsorCategories = (filtered() as SponsorCategories)

        val sponsor = sponsorCategories.getSponsorAt(i)
        // Stored on the holder because its click listener is set once at creation and must read
        // whichever sponsor is currently bound.
        holder.sponsor = sponsor


        // With at least one cover URL the cover card is shown, using only the first URL; with an
        // empty list the no-cover card is shown. Both visibilities are set on every bind because
        // holders are recycled and may still carry the other state.
        if (sponsor!!.cover.urls.size > 0) {

            holder.cardWithCover.visibility = View.VISIBLE
            holder.cardWithNoCover.visibility = View.GONE

            val sponsorsCoverUrl = sponsor.cover.urls[0]

            val requestCreator = Picasso.get().load(sponsorsCoverUrl)
            requestCreator.placeholder(R.drawable.image_loading_placeholder)
            requestCreator.into(holder.coverImage)

            if (StringUtils.isPresent(sponsor.logoUrl)) {
                val defaultImagesRequestCreator = Picasso.get().load(sponsor.logoUrl)
                defaultImagesRequestCreator.placeholder(R.drawable.image_loading_placeholder)
                defaultImagesRequestCreator.into(holder.logoImage)
            } else {
                val logoImage = featureModel.defaultImages.logoUrl
                Picasso.get().load(logoImage).into(AspectImageTarget(context, holder.logoImage, false))
            }

            holder.title.text = holder.sponsor!!.name

        } else {

            holder.cardWithCover.visibility = View.GONE
            holder.cardWithNoCover.visibility = View.VISIBLE

            if (StringUtils.isPresent(sponsor.logoUrl)) {
                val defaultImagesRequestCreator = Picasso.get().load(sponsor.logoUrl)
                defaultImagesRequestCreator.placeholder(R.drawable.image_loading_placeholder)
                defaultImagesRequestCreator.into(holder.logoImageNoCover)
            } else {
                val logoImage = featureModel.defaultImages.logoUrl
                Picasso.get().load(logoImage).into(AspectImageTarget(context, holder.logoImageNoCover, false))
            }

            holder.titleNoCover.text = holder.sponsor!!.name

        }

    }

    override fun onCreateHeaderViewHolder(viewGroup: ViewGroup): HeaderViewHolder {
        val view = inflater.inflate(R.layout.text_header_item, viewGroup, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): SponsorViewHolder {
        val itemView = inflater.inflate(R.layout.sponsor_item, parent, false)
        return SponsorViewHolder(itemView)
    }

    /**
     * The total number of sponsors across the filtered categories, so two categories holding 2 and
     * 3 sponsors give 5 rows.
     */
    override fun getItemCount(): Int {
        val sponsorCategories = (filtered() as SponsorCategories)
        return sponsorCategories.sponsorCount
    }

    /**
     * Positions that return the same ID share one sticky header, and the ID is the category index,
     * so all sponsors of a category sit under a single header.
     */
    override fun getHeaderId(i: Int): Long {
        val sponsorCategories = (filtered() as SponsorCategories)
        return sponsorCategories.getCategoryIndexForSponsorAt(i).toLong()
    }

    inner class SponsorViewHolder(itemView: View) : BaseViewHolder(itemView) {

        /**
         * Views of the card used when the sponsor has a cover image.
         */
        val cardWithCover: RelativeLayout
        private val logoContainer: RelativeLayout
        val title: TextView
        val coverImage: ImageView
        val logoImage: ImageView

        /**
         * Views of the card used when the sponsor has no cover image.
         */
        val cardWithNoCover: RelativeLayout
        val titleNoCover: TextView
        val logoImageNoCover: ImageView

        private val titleCard: RelativeLayout
        private val separator: View

        /**
         * Null until the first bind. The click listener asserts it non-null, so it relies on
         * onBindViewHolder having run.
         */
        var sponsor: Sponsor? = null

        init {
            cardWithCover = itemView.findViewById(R.id.card_with_cover) as RelativeLayout
            logoContainer = itemView.findViewById(R.id.logo_container) as RelativeLayout
            title = itemView.findViewById(R.id.title) as TextView
            coverImage = itemView.findViewById(R.id.cover_image) as ImageView
            logoImage = itemView.findViewById(R.id.logo_image) as ImageView

            cardWithNoCover = itemView.findViewById(R.id.card_with_no_cover) as RelativeLayout
            titleNoCover = itemView.findViewById(R.id.title_no_cover) as TextView
            logoImageNoCover = itemView.findViewById(R.id.logo_image_no_cover) as ImageView

            titleCard = itemView.findViewById(R.id.title_card) as RelativeLayout
            separator = itemView.findViewById(R.id.separator) as View

            itemView.setOnClickListener {

                val sponsorModalIntent = Intent(context, SponsorModalActivity::class.java)

                val sponsorIntentBuilder = IntentBuilder(sponsorModalIntent)

                sponsorIntentBuilder.withLevel(level)
                // The sponsor is passed as its toString() text under the key "sponsor", together
                // with the level.
                sponsorIntentBuilder.putExtra("sponsor", sponsor!!.toString())
                sponsorIntentBuilder.build()

                // The intent started is sponsorModalIntent itself. The value returned by build()
                // is not used.
                context.startActivity(sponsorModalIntent)
            }

            // Styling depends only on the theme, not on the sponsor, so it runs once here instead
            // of on every bind.
            setupCards()

        }

        fun setupCards() {

            // Both cards are styled the same way, and each passes its own title in the second
            // list.
            viewThemer.styleCard(cardWithCover, ArrayList(), Arrays.asList(title))

            viewThemer.styleCard(cardWithNoCover, ArrayList(), Arrays.asList(titleNoCover))
            viewThemer.styleContainer(logoContainer)

            title.setTextColor(viewThemer.titleColor())
            separator.setBackgroundColor(viewThemer.separatorColor())
            // The separator uses the theme's separator colour at 30% opacity.
            separator.alpha = 0.3f

            // A top-to-bottom gradient from the theme's start colour to its end colour, with
            // square corners, becomes the title card background.
            var gd = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(viewThemer.gradientStartColor(), viewThemer.gradientEndColor()))

            gd.cornerRadius = 0f

            titleCard.background = gd

        }
    }

    inner class HeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val title: TextView

        init {
            title = itemView.findViewById(R.id.title) as TextView

            // The header is styled once at creation. onBindHeaderViewHolder only replaces the
            // title text.
            styleHeader()
        }

        fun styleHeader() {
            viewThemer.styleHeaderView(itemView, ArrayList(), Arrays.asList(title))
        }
    }

}
