/*
 * Shows one sponsor's detail screen. onCreate turns the "sponsor" JSON argument into a Sponsor and
 * loads the organization feature, bindViews looks up every view, and populateViews fills them,
 * hiding each card whose field is empty. setupContent runs populateViews and then setupData, which
 * shows the sponsor's people in a horizontal avatar list only when there are any. applyTheme
 * colours the cards, labels, icons and separators, and the click listeners turn the phone, email
 * and web cards into dial, send and view intents. The lateinit view fields must be bound before
 * any method that reads them runs.
 */
package io.aida.plato.activities.sponsors

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.aida.plato.base.BaseFragment
import io.aida.plato.components.aspectviews.CoverImageView
import io.aida.plato.data.FeatureProvider
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.Feature
import io.aida.plato.models.Sponsor
import io.aida.plato.app.R

import java.util.Arrays
import java.util.HashMap

class SponsorFragment : BaseFragment() {
    private lateinit var aboutCard: View
    private lateinit var aboutLabel: TextView
    private lateinit var about: TextView
    private lateinit var card: View;
    private lateinit var phoneIcon: ImageView
    private lateinit var emailIcon: ImageView
    private lateinit var webIcon: ImageView
    private lateinit var list: RecyclerView;
    private lateinit var cardSeparatorWeb: View;
    private lateinit var cardSeparatorEmail: View;
    private lateinit var cardSeparatorPhone: View;
    private lateinit var cardSeparatorAbout: View;
    private lateinit var emailLabel: TextView
    private lateinit var webLabel: TextView
    private lateinit var phoneLabel: TextView
    /**
     * Source of the fallback logo in populateViews; it is set in onCreate and read there with !!,
     * so populateViews must not run before onCreate.
     */
    private var organization: Feature? = null
    private var cache: HashMap<*, *>? = null
    private lateinit var title: TextView
    private lateinit var coverImage: CoverImageView
    private lateinit var logoImage: ImageView
    /**
     * Parsed once in onCreate; the populate, data and click methods all read it, so none of them
     * may run before onCreate.
     */
    private lateinit var sponsor: Sponsor
    private lateinit var emailCard: View
    private lateinit var email: TextView
    private lateinit var webCard: View
    private lateinit var web: TextView
    private lateinit var phoneCard: View
    private lateinit var phone: TextView

    override fun getLayoutId(): Int {
        return R.layout.sponsor
    }

    override fun populateViews() {
        title.text = sponsor.getName()
        // A cover with no URLs hides the image view instead of leaving an empty frame, so zero
        // urls gives GONE and one or more gives VISIBLE.
        if (sponsor.getCover().urls.size > 0) {
            coverImage.visibility = View.VISIBLE
            coverImage.setCover(sponsor.getCover())
        } else {
            coverImage.visibility = View.GONE
        }

        // A sponsor without its own logo shows the organization's image in the same view, so the
        // logo view is loaded in both branches.
        if (StringUtils.isNotEmpty(sponsor.getLogoUrl())) {
            Picasso.get().load(sponsor.getLogoUrl()).into(logoImage)
        } else {
            Picasso.get().load(organization!!.getImage()).into(logoImage)
        }

        // Empty about text hides the whole about card, label included, rather than showing a blank
        // body.
        if (StringUtils.isNotEmpty(sponsor.getAbout())) {
            about.text = sponsor.getAbout()
        } else {
            aboutCard.visibility = View.GONE
        }

        // Email, phone and web follow the same rule: an empty value hides its card, otherwise the
        // value is shown. A hidden card takes no clicks, so its listener below only runs when
        // there is a value.
        if (StringUtils.isEmpty(sponsor.getEmail())) {
            emailCard.visibility = View.GONE
        } else {
            email.text = sponsor.getEmail()
        }

        if (StringUtils.isEmpty(sponsor.getPhone())) {
            phoneCard.visibility = View.GONE
        } else {
            phone.text = sponsor.getPhone()
        }

        if (StringUtils.isEmpty(sponsor.getWeb())) {
            webCard.visibility = View.GONE
        } else {
            web.text = sponsor.getWeb()
        }

        // Labels come from the translator by key, so their text follows the translator rather than
        // the layout.
        aboutLabel.text = translator().translate("global.labels.about")
        emailLabel.text = translator().translate("global.labels.email")
        phoneLabel.text = translator().translate("global.labels.phone")
        webLabel.text = translator().translate("global.labels.web")
    }

    /**
     * Fills the detail views first, then the people list; the two steps touch separate views.
     */
    override fun setupContent() {
        populateViews()
        setupData()
    }

    override fun setClickListeners() {
        // Set onclick listeners
        phoneCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // For example, a phone of "555 0100" gives "tel:555 0100". ACTION_DIAL opens the
                // dialer with that number filled in but does not place the call.
                val uri = "tel:" + sponsor.getPhone()
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri))
                requireActivity().startActivity(intent)
            }
        })


        emailCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The address goes in both as the mailto data and as the one-element EXTRA_EMAIL
                // array, with an empty subject and body.
                val intent = Intent(Intent.ACTION_SEND)
                intent.data = Uri.parse("mailto:" + sponsor.getEmail())
                intent.type = "message/rfc822"
                val builder = IntentBuilder(intent)
                builder.putStringArray(Intent.EXTRA_EMAIL, arrayOf(sponsor.getEmail()))
                builder.putString(Intent.EXTRA_SUBJECT, "")
                builder.putString(Intent.EXTRA_TEXT, "")

                // The builder's defaults are applied last, after every extra has been put.
                builder.applyDefaults()
                requireActivity().startActivity(intent)
            }
        })

        webCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var url = sponsor.getWeb()
                // Addresses without an http(s) scheme get "http://" in front
                if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                    url = "http://" + url;
                }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // This uses the fragment's own startActivity, while the phone and email cards go
                // through requireActivity().
                startActivity(intent)
            }
        })

    }

    override fun bindViews() {
        // Every lateinit view field is assigned here from the inflated layout. A field read before
        // this runs throws UninitializedPropertyAccessException, and requireView() throws if the
        // fragment has no view yet.
        card = requireView().findViewById(R.id.card);
        title = requireView().findViewById(R.id.title)
        coverImage = requireView().findViewById(R.id.cover_image)
        logoImage = requireView().findViewById(R.id.logo_image)

        emailCard = requireView().findViewById(R.id.email_card)
        email = requireView().findViewById(R.id.email)
        emailLabel = requireView().findViewById(R.id.email_label)

        webCard = requireView().findViewById(R.id.web_card)
        web = requireView().findViewById(R.id.web)
        webLabel = requireView().findViewById(R.id.web_label)

        phoneCard = requireView().findViewById(R.id.phone_card)
        phone = requireView().findViewById(R.id.phone)
        phoneLabel = requireView().findViewById(R.id.phone_label)

        aboutCard = requireView().findViewById(R.id.about_card)
        aboutLabel = requireView().findViewById(R.id.about_label)
        about = requireView().findViewById(R.id.about)

        phoneIcon = requireView().findViewById(R.id.phone_icon)
        emailIcon = requireView().findViewById(R.id.email_icon)
        webIcon = requireView().findViewById(R.id.web_icon)

        list = requireView().findViewById(R.id.list);
        // The list stays hidden until setupData fills it with the sponsor's people.
        list.visibility = View.GONE

        // The separators are only looked up here; applyTheme gives them their colour.
        cardSeparatorWeb = requireView().findViewById(R.id.card_separator_web);
        cardSeparatorEmail = requireView().findViewById(R.id.card_separator_email);
        cardSeparatorPhone = requireView().findViewById(R.id.card_separator_phone);
        cardSeparatorAbout = requireView().findViewById(R.id.card_separator_about);
    }

    override fun applyTheme() {
        themeHelper().applyRootTheme(requireView())
        // Each card gets its themed background, with its value views listed as the text to style.
        // The about card lists both its label and its body. The email, phone and web labels are
        // left out here and get the primary colour below.
        themeHelper().applyCardTheme(card, Arrays.asList(title), ArrayList())
        themeHelper().applyCardTheme(emailCard, Arrays.asList(email), ArrayList())
        themeHelper().applyCardTheme(phoneCard, Arrays.asList(phone), ArrayList())
        themeHelper().applyCardTheme(aboutCard, Arrays.asList<TextView>(aboutLabel, about), ArrayList())
        themeHelper().applyCardTheme(webCard, Arrays.asList(web), ArrayList())

        emailLabel.setTextColor(themeHelper().getPrimaryColor())
        webLabel.setTextColor(themeHelper().getPrimaryColor())
        phoneLabel.setTextColor(themeHelper().getPrimaryColor())

        // Each contact icon is a tinted copy of its black drawable in the primary colour, matching
        // its label.
        phoneIcon.setImageBitmap(ImageUtils.getTintedBitmap(requireActivity(), R.drawable.phone_black_filled, themeHelper().getPrimaryColor()));
        emailIcon.setImageBitmap(ImageUtils.getTintedBitmap(requireActivity(), R.drawable.email_black_filled, themeHelper().getPrimaryColor()));
        webIcon.setImageBitmap(ImageUtils.getTintedBitmap(requireActivity(), R.drawable.open_web_black_filled, themeHelper().getPrimaryColor()));

        cardSeparatorWeb.setBackgroundColor(themeHelper().getSeparatorColor())
        cardSeparatorPhone.setBackgroundColor(themeHelper().getSeparatorColor())
        cardSeparatorAbout.setBackgroundColor(themeHelper().getSeparatorColor())
        cardSeparatorEmail.setBackgroundColor(themeHelper().getSeparatorColor())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment needs a "sponsor" string argument holding the sponsor JSON. With no
        // arguments or no such key, the !! throws and the fragment fails when it is created.
        val json = arguments!!.getString("sponsor")!!
        val jsonObject = JsonParser.parse(json)
        sponsor = Sponsor(jsonObject)

        // Loaded here so that populateViews can fall back to its image for the logo.
        organization = FeatureProvider(requireActivity(), appContext()).getFeature()
    }

    /** The sponsor's people as avatars; the list shows only when there are some. */
    private fun setupData() {
        val users = sponsor.getUsers()
        // With no people, this returns before an adapter is made, leaving the list GONE as
        // bindViews set it.
        if (users.isEmpty()) return
        // The list is horizontal and not reversed, so the avatars follow the order getUsers
        // returns.
        list.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // appContext() is passed as the adapter's level, which the adapter uses for its theme and
        // puts on the intent for each tapped user.
        list.adapter = UserAdapter(requireActivity(), users, appContext())
        list.visibility = View.VISIBLE
    }

    override fun onDataLoaded() {}

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun clearCache() {
        // The safe call skips the clear while cache is still null.
        cache?.clear()
    }
}
