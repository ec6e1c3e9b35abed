/*
 * Displays one contact passed in as JSON and lets the user set a hot, warm or cold category, type
 * notes and pick tags, then saves the result through ContactRepository and closes the activity.
 * onCreate reads the "feature_id" and "contact" arguments, splits the contact into contactWrapper
 * and its user, and seeds category and selectedTags from it. The BaseFragment hooks overridden
 * below then find the views, style them, bind the contact and attach listeners. All of them except
 * findViews need the views findViews assigns. The category and selectedTags fields are the state
 * that the category buttons, the tag picker and saveContact share. Cards for phone, email,
 * meetings, image and badges open the dialer, a mail app or modal activities. An EventBus
 * subscription, active while the view exists, rebinds the screen when the same user is updated
 * elsewhere.
 */
package io.aida.plato.activities.my_contacts

import agency.tango.android.avatarview.views.AvatarView
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pnikosis.materialishprogress.ProgressWheel
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration
import de.greenrobot.event.EventBus
import io.aida.plato.activities.connects.BadgeGridAdapter
import io.aida.plato.activities.connects.ShowImageModalActivity
import io.aida.plato.activities.event_calendars.EventCalendarAdapter
import io.aida.plato.activities.my_calendar.MeetingsWithUserModalActivity
import io.aida.plato.activities.my_calendar.SelectSlotModalActivity
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.components.floatingactionbutton.FloatingActionButton
import io.aida.plato.base.BaseFragment
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.data.FeatureProvider
import io.aida.plato.data.ContactRepository
import io.aida.plato.data.ContactTagRepository
import io.aida.plato.data.DataCallback
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.avatar.AvatarLoader
import io.aida.plato.utils.json.JsonBuilder
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.BadgeList
import io.aida.plato.models.Contact
import io.aida.plato.models.CalendarFilters
import io.aida.plato.models.SessionFilters
import io.aida.plato.models.SlotRequests
import io.aida.plato.models.TagList
import io.aida.plato.models.User
import io.aida.plato.models.getId
import io.aida.plato.app.R
import io.aida.plato.services.BadgeService
import java.util.ArrayList
import java.util.HashMap

/**
 * The arguments bundle must carry "feature_id" and "contact". onCreate dereferences both with !!,
 * so a fragment created without them throws before any view exists.
 */
class AddContactFragment : BaseFragment() {
    private lateinit var contact: User
    private lateinit var contactWrapper: Contact
    private lateinit var notesInput: EditText
    private lateinit var profileName: TextView
    private lateinit var profileStatus: TextView
    private lateinit var profileDesignation: TextView
    private lateinit var profileCompany: TextView
    private lateinit var profileImage: AvatarView
    private lateinit var emailText: TextView
    private lateinit var emailLabel: TextView
    private lateinit var notesLabel: TextView
    private lateinit var phoneText: TextView
    private lateinit var phoneLabel: TextView
    private lateinit var assistantPhoneCard: View
    private lateinit var assistantPhoneText: TextView
    private lateinit var assistantPhoneLabel: TextView
    private lateinit var profileCard: View
    private lateinit var tagCard: View
    private lateinit var notesCard:View
    private lateinit var sessionsCard: View
    private lateinit var phoneCard: View
    private lateinit var phoneIcon: ImageView
    private lateinit var assistantPhoneIcon:ImageView
    private lateinit var emailCard: View
    private lateinit var emailIcon: ImageView
    private lateinit var upcomingMeetingsCard: View
    private lateinit var upcomingMeetingsText: TextView
    private lateinit var upcomingMeetingsIcon: ImageView
    private lateinit var upcomingMeetingProgress: ProgressWheel
    private lateinit var requestMeetingCard: View
    private lateinit var requestMeetingText: TextView
    private lateinit var requestMeetingIcon: ImageView
    private lateinit var assignBadgeCard: View
    private lateinit var assignBadgeText: TextView
    private lateinit var assignBadgeIcon: ImageView
    private lateinit var aboutCard: View
    private lateinit var aboutText: TextView
    private lateinit var mask: View
    private lateinit var aboutLabel: TextView
    private lateinit var badgeCard: View
    private lateinit var badgeText: TextView
    private lateinit var badgeList: RecyclerView
    private lateinit var badgeClickView: View
    private lateinit var cardSeparatorMeeting: View
    private lateinit var cardSeparatorUpcomingMeeting: View
    private lateinit var cardSeparatorEmail: View
    private lateinit var cardSeparatorPhone: View
    private lateinit var cardSeparatorAssistantPhone: View
    private lateinit var cardSeparatorAbout: View
    private lateinit var cardSeparatorBadge:View
    private lateinit var cardSeparatorNotes:View
    private lateinit var cardSeparatorTag:View
    private lateinit var addButton:FloatingActionButton
    private lateinit var selectTagContainer:View
    private lateinit var saveWithTags:Button
    private lateinit var tagsList:RecyclerView
    /**
     * Stays null until the tag picker is opened from the add button. Each opening replaces it with
     * a new adapter.
     */
    private var tagAdapter: TagAdapter? = null
    private lateinit var selectTagTitleContainer:View
    private lateinit var list:RecyclerView
    private lateinit var selectTagTitle:TextView
    private lateinit var sessionsText:TextView
    private lateinit var sessionsList:RecyclerView
    private lateinit var hotContainer:View
    private lateinit var hotText:TextView
    private lateinit var warmText:TextView
    private lateinit var warmContainer: View
    private lateinit var coldText:TextView
    private lateinit var coldContainer: View
    private lateinit var badgesContainer:View
    private lateinit var badgesLabel:TextView
    private lateinit var badgesView:RelativeLayout
    private lateinit var loadingOverlay: View
    private lateinit var loadingContainer: View
    private lateinit var loadingText: TextView
    private lateinit var progressWheel: ProgressWheel
    /**
     * Built in onCreate for the given feature. The add button uses it to check whether the contact
     * is already stored, and saveContact uses it to write the contact.
     */
    private var contactRepository: ContactRepository? = null
    /**
     * Starts as the wrapper's stored category. Only highlightCategory changes it, and only when
     * the code matches one of the three Contact category constants. saveContact sends it as
     * "category".
     */
    private var category:Int = 0
    /**
     * Read from the "feature_id" argument. Both repositories are scoped by this value, so it must
     * be present before they are built.
     */
    private var featureId: String? = null
    private var cache: HashMap<Any, Any>? = null
    private var avatarLoader: AvatarLoader? = null
    /**
     * This fragment does not fill it. Its string form is sent as "slot_requests" when the upcoming
     * meetings modal opens.
     */
    private val slotRequests = SlotRequests()
    /**
     * Source of every tag the user can choose from. registerListeners reads its cache first and
     * then refreshes it from fetch.
     */
    private var tagLoader: ContactTagRepository? = null
    /**
     * Starts as the contact's existing tags and is replaced through setSelectedTags. saveContact
     * serializes it, so it must be non-null by the time a save runs. onCreate ensures this.
     */
    private var selectedTags: TagList? = null
    /**
     * The full tag list offered in the picker. If it is empty when the add button is tapped, the
     * picker is skipped and the contact saves at once. It is dereferenced with !!, so
     * registerListeners must have run before that tap.
     */
    private var loadedTags: TagList? = null

    /**
     * Resets all three category circles to the unselected look: an oval filled with the theme
     * background, a 2dp stroke in the category colour, and text in that same colour. A fresh
     * GradientDrawable is built for each circle, so highlightCategory can cast and refill one
     * circle without the change leaking into another.
     */
    private fun styleCategoryButtons(){
        run {
            val colorInt = getThemeHelper().parseColor("#e74c3c")
            val shape = GradientDrawable()
            shape.setColor(getThemeHelper().backgroundColor())
            shape.shape = GradientDrawable.OVAL
            // dpToPx turns the 2dp stroke into device pixels, so the ring keeps the same visual
            // width at every screen density.
            shape.setStroke(ImageUtils.dpToPx(requireActivity(),2),colorInt)
            hotContainer.background = shape
            hotText.setTextColor(colorInt)
        }

        run {
            val colorInt = getThemeHelper().parseColor("#f1c40f")
            val shape = GradientDrawable()
            shape.setColor(getThemeHelper().backgroundColor())
            shape.shape = GradientDrawable.OVAL
            shape.setStroke(ImageUtils.dpToPx(requireActivity(),2),colorInt)
            warmContainer.background = shape
            warmText.setTextColor(colorInt)
        }

        run {
            val colorInt = getThemeHelper().parseColor("#2980b9")
            val shape = GradientDrawable()
            shape.setColor(getThemeHelper().backgroundColor())
            shape.shape = GradientDrawable.OVAL
            shape.setStroke(ImageUtils.dpToPx(requireActivity(),2),colorInt)
            coldContainer.background = shape
            coldText.setTextColor(colorInt)
        }
    }

    /**
     * Fills the profile header and cards from contact and contactWrapper. Each optional text field
     * shows its card only when StringUtils.isPresent accepts the value, and otherwise hides it
     * with GONE so it takes no space. onEvent calls this again after a profile update, so each
     * step must be safe to repeat.
     */
    private fun bindContactViews() {
        profileName.text = contact.fullName()

        if (StringUtils.isPresent(contact.status())) {
            profileStatus.visibility = View.VISIBLE
            profileStatus.text = contact.status()
        } else {
            profileStatus.visibility = View.GONE
        }

        if (StringUtils.isPresent(contact.designation())) {
            profileDesignation.visibility = View.VISIBLE
            profileDesignation.text = contact.designation()
        } else {
            profileDesignation.visibility = View.GONE
        }

        if (StringUtils.isPresent(contact.company())) {
            profileCompany.visibility = View.VISIBLE
            profileCompany.text = contact.company()
        } else {
            profileCompany.visibility = View.GONE
        }

        if (StringUtils.isPresent(contact.phone())) {
            phoneCard.visibility = View.VISIBLE
            phoneText.text = contact.phone()
        } else {
            phoneCard.visibility = View.GONE
        }

        if (StringUtils.isPresent(contact.email())) {
            emailCard.visibility = View.VISIBLE
            emailText.text = contact.email()
        } else {
            emailCard.visibility = View.GONE
        }

        // The assistant phone needs both the permission and a value. If either is missing, the
        // card is hidden.
        if (contact.permissions().showAssistantPhone()) {
            if (StringUtils.isPresent(contact.assistantPhone())) {
                assistantPhoneCard.visibility = View.VISIBLE
                assistantPhoneText.text = contact.assistantPhone()
            } else {
                assistantPhoneCard.visibility = View.GONE
            }
        } else {
            assistantPhoneCard.visibility = View.GONE
        }

        if (StringUtils.isPresent(contact.about())) {
            aboutCard.visibility = View.VISIBLE
            aboutText.text = contact.about()
        } else {
            aboutCard.visibility = View.GONE
        }

        // The tags card is shown based on the wrapper's stored tag count. Its chips, however, come
        // from selectedTags, which setSelectedTags may have replaced since onCreate. The same list
        // is passed as both the shown and the selected tags.
        if (contactWrapper.tags().size!=0){
            badgeCard.visibility = View.VISIBLE

            val gridManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            val adapter = TagAdapter(
                requireActivity(), selectedTags!!, selectedTags!!, getPlatoContext(), this, true
            )
            badgeList.layoutManager = gridManager
            badgeList.adapter = wrapAdapter(adapter)
        }else{
            badgeCard.visibility = View.GONE
        }

        // A new AvatarLoader is created on every bind. It loads the image URL and falls back to
        // the avatar text, so a contact without a photo still shows initials.
        avatarLoader = AvatarLoader()
        avatarLoader!!.load(profileImage, contact.imageUrl(), contact.avatarText())

        // Only the request card depends on the permission. The upcoming meetings card is hidden in
        // both branches.
        if (contact.permissions().canRequestMeeting()) {
            requestMeetingCard.visibility = View.VISIBLE
            upcomingMeetingsCard.visibility = View.GONE
        } else {
            requestMeetingCard.visibility = View.GONE
            upcomingMeetingsCard.visibility = View.GONE
        }

        if (contact.sessions().isNotEmpty()) {
            sessionsCard.visibility = View.VISIBLE
            val sessionsAdapter = EventCalendarAdapter(
                requireActivity(), contact.sessions(), getPlatoContext(), null,
                SessionFilters(), CalendarFilters(), true
            )
            sessionsList.layoutManager = LinearLayoutManager(activity)
            sessionsList.setHasFixedSize(true)
            sessionsList.adapter = sessionsAdapter
            // Before the sticky header decoration is added, any decoration already on the list is
            // removed. Without this, each rebind from onEvent would stack another header
            // decoration onto the same list.
            if (sessionsList.itemDecorationCount > 0) sessionsList.removeItemDecorationAt(0)
            sessionsList.addItemDecoration(StickyHeaderDecoration(sessionsAdapter))
        } else {
            sessionsCard.visibility = View.GONE
        }

        // Notes come from contactWrapper, which onEvent does not replace, so only the bind while the
        // view is being created fills them; a rebind from onEvent keeps what is typed.
        if (!isFragmentActive()) notesInput.setText(contactWrapper.notes())

        // The category is re-applied here so a rebind keeps the current choice filled in, not just
        // the value loaded in onCreate.
        highlightCategory(category)

    }

    /**
     * First resets all circles, then fills the one matching categoryCode with its colour and turns
     * its text to the background colour. For example, a warm code leaves hot and cold outlined and
     * fills only warm. A code that matches none of the three leaves all circles outlined and
     * category unchanged. The casts to GradientDrawable depend on styleCategoryButtons having just
     * set those backgrounds.
     */
    private fun highlightCategory(categoryCode:Int){
        styleCategoryButtons()
        if(categoryCode == Contact.hotCategory()) {
            category =Contact.hotCategory()
            val colorInt = getThemeHelper().parseColor("#e74c3c")
            val shape = hotContainer.background as GradientDrawable
            shape.setColor(colorInt)
            hotText.setTextColor(getThemeHelper().backgroundColor())
        }
        if(categoryCode == Contact.warmCategory()) {
            category =Contact.warmCategory()
            val colorInt = getThemeHelper().parseColor("#f1c40f")
            val shape = warmContainer.background as GradientDrawable
            shape.setColor(colorInt)
            warmText.setTextColor(getThemeHelper().backgroundColor())
        }
        if(categoryCode == Contact.coldCategory()) {
            category =Contact.coldCategory()
            val colorInt = getThemeHelper().parseColor("#2980b9")
            val shape = coldContainer.background as GradientDrawable
            shape.setColor(colorInt)
            coldText.setTextColor(getThemeHelper().backgroundColor())
        }
    }

    /**
     * Builds a new Contact from four parts: the user's JSON, the current text of the notes input,
     * the selectedTags array and the chosen category. It then hands that Contact to the
     * repository, shows the localized success toast and finishes the host activity. Notes are read
     * from the input at save time, so unsaved typing is included.
     */
    private fun saveContact() {

        val jsonBuilder = JsonBuilder()
        // The user is round-tripped through its string form. The saved record embeds a parsed copy
        // of the user JSON, not the User object itself.
        jsonBuilder.putObject("user", JsonParser.parseObject(contact.toString()))
        jsonBuilder.putString("notes",notesInput.text.toString())
        jsonBuilder.putArray("tags",JsonParser.parseArray(selectedTags!!.toString()))
        jsonBuilder.putInt("category",category)
        val savedContact = Contact(jsonBuilder.build())
        contactRepository!!.save(savedContact)

        ToastUtil.show(activity, getLocalizedStrings().text("my_contact.message.add_success"))
        requireActivity().finish()
    }

    /**
     * Binds the contact views first and only then calls afterBindData, so anything the base class
     * does after binding sees filled-in views.
     */
    override fun bindData() {
        bindContactViews()
        afterBindData()
    }

    /**
     * Sets two things at registration time: whether the assign badge card is visible, and the
     * first value of loadedTags.
     */
    override fun registerListeners() {

        val accessCheckCallback = object : ActionCallback {
            override fun execute() {
                val user = sessionManager.currentUser()
                val feature = getPlatoContext().featureStore(requireActivity()).currentFeature()
                // The card is shown only when the current user may assign badges to this contact
                // under the current feature's badge settings. The current user is dereferenced
                // with !!, so this callback assumes a signed-in session.
                if (user!!.canAssignBadge(contact, feature.badgeSettings())) {
                    assignBadgeCard.visibility = View.VISIBLE
                } else {
                    assignBadgeCard.visibility = View.GONE

                }
            }
        }
        // If the access check fails, the assign badge card is hidden as well.
        val errorCallback = object : ActionCallback {
            override fun execute() {
                assignBadgeCard.visibility = View.GONE
            }
        }
        AccessChecker.checkAccess(activity,getPlatoContext(),accessCheckCallback,errorCallback)

        // The cached tags are taken first, so the add button has a list right away. A successful
        // fetch then replaces it. A failed fetch leaves the cached value in place.
        loadedTags = tagLoader!!.cachedData()
        tagLoader!!.fetch(object : DataCallback<TagList> {
            override fun onFailure(source: List<String>) {

            }

            override fun onSuccess(data: TagList) {
                loadedTags = data
            }

        })

    }

    /**
     * Replaces the list that saveContact serializes and that the next bind or picker opening
     * passes to TagAdapter.
     */
    fun setSelectedTags(selTags:TagList){
        selectedTags = selTags

    }

    /**
     * Attaches every tap handler. The add button's path depends on whether the contact is already
     * stored. Most other cards hand the contact to another activity, either directly or after an
     * access check.
     */
    override fun setClickListeners() {
        addButton.setOnClickListener {
            // A new contact with tags available opens the tag picker first; otherwise save directly.
            if (contactRepository!!.findById(contact.getId()) != null || (loadedTags!!.isEmpty())){

                // Example: a contact that findById already returns is saved directly with its
                // current tags, and the picker never appears.
                saveContact()
            }else{

                // A second tap on the add button while the picker is open only closes the picker
                // and the mask. Nothing is saved.
                if(selectTagContainer.visibility == View.VISIBLE){
                    mask.visibility = View.GONE
                    selectTagContainer.visibility = View.GONE
                    return@setOnClickListener
                }

                mask.visibility = View.VISIBLE
                selectTagContainer.visibility = View.VISIBLE
                // The picker is a three-column grid. Every opening builds a new adapter with
                // loadedTags as the choices and selectedTags as the current selection.
                val gridManager = GridLayoutManager(activity, 3)
                tagAdapter = TagAdapter(
                    requireActivity(), loadedTags!!, selectedTags!!, getPlatoContext(), this, false
                )
                tagsList.layoutManager = gridManager
                tagsList.adapter = wrapAdapter(tagAdapter!!)
            }


        }
        // Saving from the picker uses whatever selectedTags holds at that moment.
        saveWithTags.setOnClickListener {
            saveContact()

        }

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself. The tel: URI carries the contact's phone number as shown on the card.
        phoneCard.setOnClickListener {
            val baseUri = Uri.parse("tel:" + contact.phone())
            val intent = Intent(Intent.ACTION_DIAL, baseUri)
            requireActivity().startActivity(intent)
        }

        assistantPhoneCard.setOnClickListener {
            val baseUri = Uri.parse("tel:" + contact.assistantPhone())
            val intent = Intent(Intent.ACTION_DIAL, baseUri)
            requireActivity().startActivity(intent)
        }

        // Builds a send intent for the contact's email with an empty subject and body. A null
        // email becomes an empty string in the recipient array, so the array always has one
        // element.
        emailCard.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)

            intent.data = Uri.parse("mailto:" + contact.email())
            intent.type = "message/rfc822"
            val emailIntent = IntentBuilder(intent)
            emailIntent.putStringArray(Intent.EXTRA_EMAIL, arrayOf(contact.email() ?: ""))
            emailIntent.putString(Intent.EXTRA_SUBJECT, "")
            emailIntent.putString(Intent.EXTRA_TEXT, "")
            emailIntent.build()
            requireActivity().startActivity(intent)

        }

        // Opens the slot selection modal only through AccessChecker.runWithAccess. The contact's
        // user JSON is passed under "user".
        requestMeetingCard.setOnClickListener {
            val checkCallback = object : ActionCallback {
                override fun execute() {
                    val intent = Intent(activity, SelectSlotModalActivity::class.java)
                    val slotRequestIntentBuilder = IntentBuilder(intent)
                    slotRequestIntentBuilder.putPlatoContext(getPlatoContext())
                    slotRequestIntentBuilder.putString("user", contact.toString())
                    slotRequestIntentBuilder.build()
                    startActivity(intent)
                }
            }

            AccessChecker.runWithAccess(activity, getPlatoContext(), checkCallback)
        }


        // As on the profile screen: every badge in the overlay, and a tap on one gives it to the
        // contact.
        assignBadgeCard.setOnClickListener {
            // The loading overlay is shown before the fetch starts. Both callbacks hide it again.
            loadingOverlay.visibility = View.VISIBLE
            BadgeService(requireActivity(), getPlatoContext()).fetchBadges(object : DataCallback<BadgeList> {
                override fun onSuccess(data: BadgeList) {
                    // The fetch is asynchronous. If the view has gone by the time it returns, the
                    // result is dropped and no views are touched.
                    if (!isFragmentActive()) return
                    loadingOverlay.visibility = View.GONE
                    mask.visibility = View.VISIBLE
                    badgesView.visibility = View.VISIBLE
                    badgesLabel.text = getLocalizedStrings().text("user_badges.action")
                    list.layoutManager = GridLayoutManager(activity, 3)
                    list.setHasFixedSize(true)
                    // The badge grid gets the contact as well, so a tap on a badge acts on this
                    // contact. The boolean passed to it is set to true here.
                    list.adapter = wrapAdapter(BadgeGridAdapter(requireActivity(), data, getPlatoContext(), true, contact))
                }

                // On failure, only the loading overlay is hidden. The mask and badge overlay were
                // never shown, so nothing else needs to be reset.
                override fun onFailure(errors: List<String>) {
                    loadingOverlay.visibility = View.GONE
                    ToastUtil.show(activity, "Loading badges failed, please try again")
                }
            })
        }

        // Opens the meetings modal for this contact after the access check, passing the user JSON
        // and the slotRequests string.
        upcomingMeetingsCard.setOnClickListener {
            val checkCallback = object : ActionCallback {
                override fun execute() {
                    val intent = Intent(activity, MeetingsWithUserModalActivity::class.java)
                    val upcomingMeetingIntentBuilder = IntentBuilder(intent)
                    upcomingMeetingIntentBuilder.putPlatoContext(getPlatoContext())
                    upcomingMeetingIntentBuilder.putString("user", contact.toString())
                    upcomingMeetingIntentBuilder.putString(
                        "slot_requests",
                        slotRequests.toString()
                    )
                    upcomingMeetingIntentBuilder.build()
                    startActivity(intent)
                }
            }

            AccessChecker.runWithAccess(activity, getPlatoContext(), checkCallback)

        }

        // Taps are ignored when the contact has no image URL, because the image modal would have
        // nothing to load.
        profileImage.setOnClickListener {
            if (StringUtils.isPresent(contact.imageUrl())) {
                val intent = Intent(activity, ShowImageModalActivity::class.java)
                val imageIntentBuilder = IntentBuilder(intent)
                imageIntentBuilder.putPlatoContext(getPlatoContext())
                imageIntentBuilder.putString("url", contact.imageUrl())
                imageIntentBuilder.build()
                startActivity(intent)
            }

        }

        // Category taps only change the highlight and the category field. Nothing is stored until
        // the contact is saved.
        hotContainer.setOnClickListener{
            highlightCategory(Contact.hotCategory())
        }

        warmContainer.setOnClickListener{
            highlightCategory(Contact.warmCategory())
        }

        coldContainer.setOnClickListener{
            highlightCategory(Contact.coldCategory())
        }
    }

    /**
     * Assigns every lateinit view from the inflated layout. Reading any of these fields before
     * this runs throws UninitializedPropertyAccessException, so this must precede theming, binding
     * and listener setup.
     */
    override fun findViews() {
        profileCard = requireView().findViewById<View>(R.id.profile_card)

        tagCard = requireView().findViewById<View>(R.id.tag_card)

        hotContainer = requireView().findViewById<View>(R.id.hot_container)

        hotText = requireView().findViewById<TextView>(R.id.hot_text)

        warmContainer = requireView().findViewById<View>(R.id.warm_container)

        warmText = requireView().findViewById<TextView>(R.id.warm_text)

        coldContainer = requireView().findViewById<View>(R.id.cold_container)

        coldText = requireView().findViewById<TextView>(R.id.cold_text)

        notesCard = requireView().findViewById<View>(R.id.notes_card)

        notesInput = requireView().findViewById<EditText>(R.id.notes)

        emailCard = requireView().findViewById<View>(R.id.email_card)

        emailText = requireView().findViewById<TextView>(R.id.email)

        sessionsCard = requireView().findViewById<View>(R.id.sessions_card)

        sessionsText = requireView().findViewById<TextView>(R.id.sessions)

        sessionsList= requireView().findViewById<RecyclerView>(R.id.sessions_list)

        phoneCard = requireView().findViewById<View>(R.id.phone_card)

        phoneText = requireView().findViewById<TextView>(R.id.phone)

        phoneIcon = requireView().findViewById<ImageView>(R.id.phone_icon)

        assistantPhoneCard = requireView().findViewById<View>(R.id.assistant_phone_card)

        assistantPhoneText = requireView().findViewById<TextView>(R.id.assistant_phone)

        assistantPhoneIcon = requireView().findViewById<ImageView>(R.id.assistant_phone_icon)

        upcomingMeetingsCard = requireView().findViewById<View>(R.id.upcoming_meetings_card)

        upcomingMeetingsText = requireView().findViewById<TextView>(R.id.upcoming_meetings)

        upcomingMeetingsIcon = requireView().findViewById<ImageView>(R.id.upcoming_meetings_icon)

        requestMeetingCard = requireView().findViewById<View>(R.id.request_meeting_card)

        requestMeetingText = requireView().findViewById<TextView>(R.id.request_meeting)

        assignBadgeCard = requireView().findViewById<View>(R.id.assign_badge_card)

        assignBadgeText = requireView().findViewById<TextView>(R.id.assign_badge)

        aboutCard = requireView().findViewById<View>(R.id.about_card)

        aboutLabel = requireView().findViewById<TextView>(R.id.about_label)

        aboutText = requireView().findViewById<TextView>(R.id.about)

        badgeCard = requireView().findViewById<View>(R.id.badge_card)

        badgeText= requireView().findViewById<TextView>(R.id.badge)

        badgeList= requireView().findViewById<RecyclerView>(R.id.badge_list)

        badgeClickView= requireView().findViewById<View>(R.id.badge_click_view)

        profileName = requireView().findViewById<TextView>(R.id.profile_name)

        profileStatus = requireView().findViewById<TextView>(R.id.profile_status)

        profileDesignation = requireView().findViewById<TextView>(R.id.profile_designation)

        profileCompany = requireView().findViewById<TextView>(R.id.profile_company)

        profileImage = requireView().findViewById<AvatarView>(R.id.profile_image)

        emailIcon = requireView().findViewById<ImageView>(R.id.email_icon)

        assignBadgeIcon = requireView().findViewById<ImageView>(R.id.assign_badge_icon)

        requestMeetingIcon = requireView().findViewById<ImageView>(R.id.request_meeting_icon)

        addButton = requireView().findViewById<FloatingActionButton>(R.id.add_btn)

        selectTagContainer = requireView().findViewById<View>(R.id.select_tag_container)

        selectTagTitleContainer = requireView().findViewById<View>(R.id.select_tag_title_container)

        selectTagTitle = requireView().findViewById<TextView>(R.id.select_tag_title)

        tagsList = requireView().findViewById<RecyclerView>(R.id.tags_list)

        saveWithTags = requireView().findViewById<Button>(R.id.save_with_tags)

        cardSeparatorMeeting = requireView().findViewById<View>(R.id.card_separator_meeting)

        cardSeparatorUpcomingMeeting = requireView().findViewById<View>(R.id.card_separator_upcoming_meeting)

        cardSeparatorEmail = requireView().findViewById<View>(R.id.card_separator_email)

        cardSeparatorPhone = requireView().findViewById<View>(R.id.card_separator_phone)

        cardSeparatorAssistantPhone = requireView().findViewById<View>(R.id.card_separator_assistant_phone)

        cardSeparatorAbout = requireView().findViewById<View>(R.id.card_separator_about)

        cardSeparatorBadge= requireView().findViewById<View>(R.id.card_separator_badge)

        cardSeparatorNotes= requireView().findViewById<View>(R.id.card_separator_notes)

        cardSeparatorTag= requireView().findViewById<View>(R.id.card_separator_tag)

        emailLabel = requireView().findViewById<TextView>(R.id.email_label)

        notesLabel = requireView().findViewById<TextView>(R.id.notes_label)

        phoneLabel = requireView().findViewById<TextView>(R.id.phone_label)

        assistantPhoneLabel = requireView().findViewById<TextView>(R.id.assistant_phone_label)

        mask = requireView().findViewById<View>(R.id.mask)

        badgesView= requireView().findViewById<RelativeLayout>(R.id.badges_view)

        badgesContainer= requireView().findViewById<View>(R.id.badges_container)

        list= requireView().findViewById<RecyclerView>(R.id.list)

        badgesLabel= requireView().findViewById<TextView>(R.id.badges_label)

        upcomingMeetingProgress = requireView().findViewById<ProgressWheel>(R.id.upcoming_meeting_fetching)

        // The mask and loading overlay start hidden. The mask is shown only while the tag picker
        // or the badges overlay is open.
        mask.visibility = View.GONE

        loadingOverlay = requireView().findViewById<View>(R.id.loading_overlay)

        loadingContainer = requireView().findViewById<View>(R.id.loading_container)

        loadingText = requireView().findViewById<TextView>(R.id.loading_text)

        // The loading overlay starts hidden. The badge fetch shows it and its callbacks hide it.
        loadingOverlay.visibility = View.GONE
        progressWheel = requireView().findViewById<ProgressWheel>(R.id.progress_wheel)
    }

    /**
     * Applies theme colours, tinted icons and label text. Most labels come from localized strings,
     * but the notes, category and picker texts are fixed English strings.
     */
    override fun applyThemeAndText() {

        getThemeHelper().styleRoot(requireView())
        getThemeHelper().styleCard(selectTagContainer, ArrayList(), ArrayList())
        getThemeHelper().styleHeader(selectTagTitleContainer, listOf(selectTagTitle), ArrayList())
        getThemeHelper().styleButtons(listOf(saveWithTags))
        getThemeHelper().styleCard(notesCard, listOf(notesLabel), ArrayList())
        getThemeHelper().styleCard(tagCard, ArrayList(), listOf(hotText,warmText,coldText))
        getThemeHelper().styleInputs(listOf(notesInput))
        getThemeHelper().styleCard(emailCard, listOf(emailText, emailLabel), ArrayList())
        getThemeHelper().styleCard(phoneCard, listOf(phoneText, phoneLabel), ArrayList())
        getThemeHelper().styleCard(assistantPhoneCard, listOf(assistantPhoneText, assistantPhoneLabel), ArrayList())
        getThemeHelper().styleCard(upcomingMeetingsCard, listOf(upcomingMeetingsText), ArrayList())
        getThemeHelper().styleCard(assignBadgeCard, listOf(assignBadgeText), ArrayList())
        getThemeHelper().styleCard(aboutCard, listOf(aboutLabel, aboutText), ArrayList())
        getThemeHelper().styleCard(badgeCard, listOf(badgeText), ArrayList())
        getThemeHelper().styleCard(requestMeetingCard, listOf(requestMeetingText), ArrayList())
        getThemeHelper().styleListCard(sessionsCard, listOf(sessionsText), ArrayList())
        getThemeHelper().styleProfileCard(profileCard, listOf(profileStatus, profileName, profileDesignation, profileCompany), ArrayList())
        upcomingMeetingProgress.setBarColor(getThemeHelper().accentColor())
        phoneIcon.setImageBitmap(
            ImageUtils.tintedBitmap(requireActivity(), R.drawable.phone_black_filled,
            getThemeHelper().accentColor()))

        assistantPhoneIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(),R.drawable.phone_black_filled,getThemeHelper().accentColor()))
        upcomingMeetingsIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(),R.drawable.today,getThemeHelper().accentColor()))
        emailIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(),R.drawable.email_black_filled,getThemeHelper().accentColor()))
        requestMeetingIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(),R.drawable.agenda_selected,getThemeHelper().accentColor()))
        assignBadgeIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(),R.drawable.sponsors_selected,getThemeHelper().accentColor()))

        cardSeparatorMeeting.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorUpcomingMeeting.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorPhone.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorAssistantPhone.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorAbout.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorBadge.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorEmail.setBackgroundColor(getThemeHelper().dividerColor())
        cardSeparatorNotes.setBackgroundColor(getThemeHelper().dividerColor())

        emailLabel.setTextColor(getThemeHelper().accentColor())
        badgeText.setTextColor(getThemeHelper().accentColor())
        phoneLabel.setTextColor(getThemeHelper().accentColor())
        notesLabel.setTextColor(getThemeHelper().accentColor())
        assistantPhoneLabel.setTextColor(getThemeHelper().accentColor())

        getThemeHelper().styleOverlay(badgesContainer)
        getThemeHelper().styleCard(badgesLabel, listOf(badgesLabel), ArrayList())
        getThemeHelper().styleCard(loadingContainer, listOf(loadingText), ArrayList())
        progressWheel.setBarColor(getThemeHelper().dividerColor())

        addButton.setColorNormal(getThemeHelper().accentColor())
        addButton.setColorPressed(getThemeHelper().accentColor())
        addButton.setIconDrawable(
            BitmapDrawable(
                requireActivity().resources,
                ImageUtils.tintedBitmap(requireActivity(),R.drawable.modal_ok,getThemeHelper().fabIconColor())
            )
        )
        // Runs after tagCard has been styled with the three category texts, so the category
        // circles and their text colours are applied last and reflect the current choice.
        highlightCategory(category)

        assignBadgeText.text = getLocalizedStrings().text("profile.labels.assign_badge")
        sessionsText.text = getLocalizedStrings().text("profile.labels.sessions")
        emailLabel.text = getLocalizedStrings().text("global.labels.email")
        phoneLabel.text = getLocalizedStrings().text("global.labels.phone")
        assistantPhoneLabel.text = getLocalizedStrings().text("global.labels.assistant_phone")
        aboutLabel.text = getLocalizedStrings().text("about.action")
        badgeText.text = getLocalizedStrings().text("user_badges.action")
        requestMeetingText.text = getLocalizedStrings().text("profile.labels.request_meeting")

        // These strings are set directly rather than looked up in the localized strings, so they
        // show the same in every locale.
        notesLabel.text = "Notes"
        notesInput.hint = "Type your notes here"
        hotText.text = "HOT"
        warmText.text = "WARM"
        coldText.text = "COLD"
        saveWithTags.text ="Save"
        selectTagTitle.text ="SelectTags"
    }

    /**
     * This layout must contain every view id that findViews looks up, or findViewById returns null
     * for a non-null field.
     */
    override fun getLayoutId(): Int {
        return R.layout.add_contact
    }

    /**
     * Parses the arguments before any view exists, so every later hook can rely on contact,
     * contactWrapper, category, selectedTags and both repositories being set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        featureId = bundle!!.getString("feature_id")
        // Parses the "contact" argument into the wrapper. The user, category and starting tags are
        // all taken from it, so the argument must be a JSON object in the shape Contact expects.
        contactWrapper = Contact(JsonParser.parseObject(bundle.getString("contact")!!))
        contact = contactWrapper.user
        category = contactWrapper.category()
        selectedTags = contactWrapper.tags()
        localizedStrings = LocalizedStrings(requireActivity(), getPlatoContext())
        FeatureProvider(requireActivity(), getPlatoContext())
        // Both repositories need featureId. A missing "feature_id" argument throws here.
        contactRepository = ContactRepository(requireActivity(),featureId!!,getPlatoContext())
        tagLoader = ContactTagRepository(requireActivity(),featureId!!,getPlatoContext())

    }

    /**
     * Unregisters from EventBus before the base teardown runs, so no update event can reach
     * bindContactViews once the views are going away. The cache is cleared last.
     */
    override fun onDestroyView() {
        // Paired with the register call in onViewCreated, so the two calls bracket the lifetime of
        // the view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
        clearCache()
    }

    // Rebinds the views when the shown contact's user profile is updated.
    fun onEvent(event: CommentPostedEvent) {
        // Only user-update events are handled. Other CommentPostedEvent types are ignored.
        if(event.getType() == User.updateEventType()){
            val jsonObj = JsonParser.parseObject(event.getData())
            val user = User(jsonObj)
            // Only an update to the user this screen shows is applied. Updates to other users are
            // dropped.
            if(contact.getId() == user.getId()){
                // Only the user is replaced. contactWrapper stays as it was, so the category, tags
                // and notes chosen on this screen survive the rebind.
                contact = user
                bindContactViews()
            }
        }
    }

    /**
     * EventBus delivers events by calling the subscriber's onEvent methods according to their
     * parameter type. Registering once per created view, with a matching unregister, avoids
     * registering the same fragment twice when its view is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onPrepare() {

    }

    /**
     * Clears the map only if one exists. A null cache is left as it is.
     */
    override fun clearCache() {
        if(cache != null) cache!!.clear()
    }

}
