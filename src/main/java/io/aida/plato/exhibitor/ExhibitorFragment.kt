/*
 * Shows the detail screen for one exhibitor, whose JSON arrives in the fragment arguments.
 * onCreate parses that exhibitor and loads the current feature. The base-class hooks then work on
 * the view: findViews binds every lateinit view field, applyStyles themes cards, icons, separators
 * and labels, and populateViews fills in the values, hides empty sections and builds horizontal
 * product and document lists. setClickListeners turns the phone, email and web cards into dial,
 * email and browser intents. All view hooks share the lateinit fields, so findViews must run
 * before any of the others touches them.
 */
package io.aida.plato.exhibitor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.aida.plato.components.aspectviews.AspectImageTarget
import io.aida.plato.base.BaseFragment
import io.aida.plato.data.FeatureProvider
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.Documents
import io.aida.plato.models.Exhibitor
import io.aida.plato.models.Feature
import io.aida.plato.models.ProductList
import io.aida.plato.app.R
import java.util.ArrayList

/**
 * Each contact section repeats one pattern of card, value text, optional label, icon and
 * separator. Cards are what get hidden or clicked; the inner views only carry text and colour.
 */
class ExhibitorFragment : BaseFragment() {
    /**
     * Assigned once in onCreate and read by populateViews and every click listener, so it must be
     * set before the view is populated.
     */
    private lateinit var exhibitor: Exhibitor
    /**
     * Supplies the fallback logo image URL used when the exhibitor has no logo of its own.
     */
    private lateinit var feature: Feature
    private lateinit var webView: TextView
    private lateinit var aboutView: TextView
    private lateinit var emailView: TextView
    private lateinit var phoneView: TextView
    private lateinit var addressView: TextView
    private lateinit var contactPersonView: TextView
    private lateinit var stallView: TextView
    private lateinit var hallView: TextView
    private lateinit var categoriesView: TextView
    private lateinit var productsList: RecyclerView
    private lateinit var documentsList: RecyclerView
    /**
     * Header card; applyStyles themes the title, hall, stall and categories texts through it.
     */
    private lateinit var card: View
    private lateinit var webCard: View
    private lateinit var aboutCard: View
    private lateinit var addressCard: View
    private lateinit var contactPersonCard: View
    private lateinit var phoneCard: View
    private lateinit var emailCard: View
    private lateinit var productsCard: View
    private lateinit var documentsCard: View
    private lateinit var titleView: TextView
    private lateinit var logoImage: ImageView
    private lateinit var aboutLabel: TextView
    private lateinit var productsLabel: TextView
    private lateinit var documentsLabel: TextView
    private lateinit var contactPersonLabel: TextView
    private lateinit var phoneLabel: TextView
    private lateinit var emailLabel: TextView
    private lateinit var webLabel: TextView
    private lateinit var addressLabel: TextView
    private lateinit var contactPersonIcon: ImageView
    private lateinit var phoneIcon: ImageView
    private lateinit var emailIcon: ImageView
    private lateinit var webIcon: ImageView
    private lateinit var contactPersonSeparator: View
    private lateinit var phoneSeparator: View
    private lateinit var emailSeparator: View
    private lateinit var addressSeparator: View
    private lateinit var webSeparator: View
    private lateinit var aboutSeparator: View
    private lateinit var productsSeparator: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments
        // The arguments must hold an "exhibitor" string of JSON. If the arguments or that key are
        // missing, the !! operators throw NullPointerException before the fragment finishes
        // creating.
        exhibitor = Exhibitor(JsonParser.parseObject(extras!!.getString("exhibitor")!!))
        extras.getString("feature_id")
        // requireActivity throws IllegalStateException if the fragment is not attached, so this
        // only works once the fragment has an activity.
        feature = FeatureProvider(requireActivity(), appContext()).provideFeature()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onReady() {

    }

    override fun getLayoutId(): Int = R.layout.exhibitor

    /**
     * Each optional text field is shown only when StringUtils.isEmpty is false. Otherwise its
     * whole card is set to GONE, so it takes no space and the cards below move up. For example, an
     * email of "" and a phone of "123" hide the email card and show "123" in the phone card.
     */
    override fun populateViews() {
        titleView.text = exhibitor.name

        // A non-empty exhibitor logo URL is loaded into logoImage. Otherwise the feature's
        // configured image is used, so the logo slot is never left without a load request.
        if (StringUtils.isNotEmpty(exhibitor.logoUrl)) {
            Picasso.get().load(exhibitor.logoUrl).into(AspectImageTarget(activity, logoImage, true))
        } else {
            Picasso.get().load(feature.getConfig().getImageUrl())
                .into(AspectImageTarget(activity, logoImage, true))
        }

        if (StringUtils.isEmpty(exhibitor.contactPerson)) {
            contactPersonCard.visibility = View.GONE
        } else {
            contactPersonView.text = exhibitor.contactPerson
        }

        if (StringUtils.isEmpty(exhibitor.address)) {
            addressCard.visibility = View.GONE
        } else {
            addressView.text = exhibitor.address
        }

        if (StringUtils.isEmpty(exhibitor.email)) {
            emailCard.visibility = View.GONE
        } else {
            emailView.text = exhibitor.email
        }

        if (StringUtils.isEmpty(exhibitor.phone)) {
            phoneCard.visibility = View.GONE
        } else {
            phoneView.text = exhibitor.phone
        }

        if (StringUtils.isEmpty(exhibitor.about)) {
            aboutCard.visibility = View.GONE
        } else {
            aboutView.text = exhibitor.about
        }

        if (StringUtils.isEmpty(exhibitor.web)) {
            webCard.visibility = View.GONE
        } else {
            webView.text = exhibitor.web
        }

        // Stall and hall use INVISIBLE rather than GONE, so their space in the header stays
        // reserved and the surrounding layout keeps its positions when a value is empty.
        if (StringUtils.isEmpty(exhibitor.stall)) {
            stallView.visibility = View.INVISIBLE
        } else {
            stallView.text = exhibitor.stall
            stallView.visibility = View.VISIBLE
        }

        if (StringUtils.isEmpty(exhibitor.hall)) {
            hallView.visibility = View.INVISIBLE
        } else {
            hallView.text = exhibitor.hall
            hallView.visibility = View.VISIBLE
        }

        // Categories arrive as one ready-made string and are shown unchanged.
        val categoriesString = exhibitor.categories

        if (StringUtils.isEmpty(categoriesString)) {
            categoriesView.visibility = View.GONE
        } else {
            categoriesView.visibility = View.VISIBLE
            categoriesView.text = categoriesString
        }

        // Products are counted through the list's items, while documents expose size directly. In
        // both cases a count of zero hides the section and skips building the adapter.
        if (exhibitor.products.items.size == 0 ) {
            productsCard.visibility = View.GONE
        } else {
            productsCard.visibility = View.VISIBLE
            setupProducts(exhibitor.products)
        }

        if (exhibitor.documents.size == 0) {
            documentsCard.visibility = View.GONE
        } else {
            documentsCard.visibility = View.VISIBLE
            setupDocuments(exhibitor.documents)
        }
    }

    private fun setupDocuments(documents: Documents) {
        // A horizontal, non-reversed layout makes the documents scroll sideways inside their card.
        // The adapter goes through the base class's wrapAdapter before it is attached.
        val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        val documentAdapter = DocumentAdapter(requireActivity(), documents, appContext())
        documentsList.layoutManager = layoutManager
        documentsList.adapter = wrapAdapter(documentAdapter)
    }

    private fun setupProducts(products: ProductList) {
        val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        val productAdapter = ProductAdapter(requireActivity(), products, appContext())
        productsList.layoutManager = layoutManager
        productsList.adapter = wrapAdapter(productAdapter)
    }

    /**
     * Rebuilds every section from the current exhibitor and then signals the base class that the
     * refresh is done.
     */
    override fun refreshContent() {
        populateViews()
        notifyRefreshed()
    }

    override fun setClickListeners() {

        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // For example, a phone of "123 456" becomes the URI "tel:123 456". Any exception thrown
        // while starting the activity is logged instead of crashing the screen.
        phoneCard.setOnClickListener {
            try {
                if (exhibitor.phone != null && exhibitor.phone!!.isNotEmpty()) {
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data = Uri.parse("tel:" + exhibitor.phone!!)
                    startActivity(callIntent)
                }
            } catch (e: Exception) {
                Log.e("ExhibitorFragment", "Call Swahaa!", e)
            }
        }

        emailCard.setOnClickListener {
            try {

                // Does nothing for a null or empty address. Otherwise the address goes into
                // EXTRA_EMAIL as a one-element array, which is the form that extra expects.
                if (exhibitor.email != null && exhibitor.email!!.isNotEmpty()) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "plain/text"
                    val builder = IntentBuilder(intent)
                    builder.putStringArray(
                        Intent.EXTRA_EMAIL,
                        arrayOf<String>(exhibitor.email!!)
                    )
                    builder.build()
                    // The chooser lets the user pick the mail app, with "Send Email" as its title.
                    startActivity(Intent.createChooser(intent, "Send Email"))
                }
            } catch (e: Exception) {
                Log.e("ExhibitorFragment", "Email Swahaa!", e)
            }

        }

        webCard.setOnClickListener {
            // The URL is built in a local variable, so the exhibitor's stored web value is left
            // unchanged. The scheme test is an exact, case-sensitive prefix match. This listener
            // has no try/catch, unlike the phone and email ones.
            var url = exhibitor.web
            // Addresses without an http(s) scheme get "http://" prepended
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                url = "http://" + exhibitor.web
            }
            val openWebIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(openWebIntent)
        }

    }

    /**
     * Every lateinit view field is assigned here from the exhibitor layout. requireView throws
     * IllegalStateException if called before the view exists. Reading any of these fields before
     * this method runs throws UninitializedPropertyAccessException.
     */
    override fun findViews() {
        card = requireView().findViewById(R.id.card)
        titleView = requireView().findViewById(R.id.title)
        hallView = requireView().findViewById(R.id.hall)
        stallView = requireView().findViewById(R.id.stall)
        categoriesView = requireView().findViewById(R.id.categories)
        logoImage = requireView().findViewById(R.id.logo_image)
        contactPersonCard = requireView().findViewById(R.id.contact_person_card)
        contactPersonView = requireView().findViewById(R.id.contact_person)
        contactPersonIcon = requireView().findViewById(R.id.contact_person_icon)
        contactPersonLabel = requireView().findViewById(R.id.contact_person_label)
        phoneCard = requireView().findViewById(R.id.phone_card)
        phoneView = requireView().findViewById(R.id.phone)
        phoneIcon = requireView().findViewById(R.id.phone_icon)
        phoneLabel = requireView().findViewById(R.id.phone_label)
        emailView = requireView().findViewById(R.id.email)
        emailCard = requireView().findViewById(R.id.email_card)
        emailIcon = requireView().findViewById(R.id.email_icon)
        emailLabel = requireView().findViewById(R.id.email_label)
        addressView = requireView().findViewById(R.id.address)
        addressCard = requireView().findViewById(R.id.address_card)
        addressLabel = requireView().findViewById(R.id.address_label)
        aboutLabel = requireView().findViewById(R.id.about_label)
        aboutView = requireView().findViewById(R.id.about)
        aboutCard = requireView().findViewById(R.id.about_card)
        webView = requireView().findViewById(R.id.web)
        webCard = requireView().findViewById(R.id.web_card)
        webIcon = requireView().findViewById(R.id.web_icon)
        webLabel = requireView().findViewById(R.id.web_label)
        productsCard = requireView().findViewById(R.id.products_card)
        productsList = requireView().findViewById(R.id.products_list)
        productsLabel = requireView().findViewById(R.id.products_label)
        documentsCard = requireView().findViewById(R.id.documents_card)
        documentsList = requireView().findViewById(R.id.documents_list)
        documentsLabel = requireView().findViewById(R.id.documents_label)
        contactPersonSeparator = requireView().findViewById(R.id.card_separator_contact_person)
        webSeparator = requireView().findViewById(R.id.card_separator_web)
        addressSeparator = requireView().findViewById(R.id.card_separator_address)
        emailSeparator = requireView().findViewById(R.id.card_separator_email)
        phoneSeparator = requireView().findViewById(R.id.card_separator_phone)
        aboutSeparator = requireView().findViewById(R.id.card_separator_about)
        productsSeparator = requireView().findViewById(R.id.card_separator_products)

    }

    override fun applyStyles() {
        // Each styleCard call passes the card with the text views to theme in it, plus a new empty
        // second list.
        themeHelper().styleCard(card, listOf(titleView, hallView, stallView, categoriesView), ArrayList())
        themeHelper().styleRoot(requireView())
        themeHelper().styleCard(emailCard, listOf(emailView), ArrayList())
        themeHelper().styleCard(phoneCard, listOf(phoneView), ArrayList())
        themeHelper().styleCard(aboutCard, listOf(aboutLabel, aboutView), ArrayList())
        themeHelper().styleCard(webCard, listOf(webView), ArrayList())
        themeHelper().styleCard(addressCard, listOf(addressView, addressLabel), ArrayList())
        themeHelper().styleCard(contactPersonCard, listOf(contactPersonView), ArrayList())
        themeHelper().styleCard(productsCard, listOf(productsLabel), ArrayList())
        themeHelper().styleCard(documentsCard, listOf(documentsLabel), ArrayList())
        // The icons are tinted with the theme's text colour, so they match the labels next to
        // them.
        contactPersonIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.person_black_filled, themeHelper().getTextColor()))
        phoneIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.phone_black_filled, themeHelper().getTextColor()))
        emailIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.email_black_filled, themeHelper().getTextColor()))
        webIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.open_web_black_filled, themeHelper().getTextColor()))

        // Separator colour comes from the theme rather than the layout, so changing the theme
        // changes these lines too.
        contactPersonSeparator.setBackgroundColor(themeHelper().getSeparatorColor())
        addressSeparator.setBackgroundColor(themeHelper().getSeparatorColor())
        webSeparator.setBackgroundColor(themeHelper().getSeparatorColor())
        phoneSeparator.setBackgroundColor(themeHelper().getSeparatorColor())
        aboutSeparator.setBackgroundColor(themeHelper().getSeparatorColor())
        emailSeparator.setBackgroundColor(themeHelper().getSeparatorColor())
        productsSeparator.setBackgroundColor(themeHelper().getSeparatorColor())

        emailLabel.setTextColor(themeHelper().getTextColor())
        webLabel.setTextColor(themeHelper().getTextColor())
        phoneLabel.setTextColor(themeHelper().getTextColor())
        contactPersonLabel.setTextColor(themeHelper().getTextColor())


        // Label texts come from translation keys, not layout strings. localizedStrings()!! throws
        // NullPointerException if no localized strings are available.
        productsLabel.text = localizedStrings()!!.translate("exhibitor.labels.products")
        documentsLabel.text = localizedStrings()!!.translate("exhibitor.labels.brochures")
        aboutLabel.text = localizedStrings()!!.translate("global.labels.about")
        addressLabel.text = localizedStrings()!!.translate("global.labels.address")
        emailLabel.text = localizedStrings()!!.translate("global.labels.email")
        phoneLabel.text = localizedStrings()!!.translate("global.labels.phone")
        webLabel.text = localizedStrings()!!.translate("global.labels.web")
        contactPersonLabel.text = localizedStrings()!!.translate("exhibitor.labels.contact_person")

    }
}
