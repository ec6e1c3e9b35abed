/*
 * Shows one user's profile: name and status header, contact cards, about text, badges, merged
 * sessions and meetings, standing, and actions for chat, meetings and badges. The user arrives as
 * a JSON string in the fragment arguments and is parsed in onCreate. loadData binds that copy at
 * once, then fetches a fresh copy and binds again. bindProfile is the single place that maps the
 * shared profile field onto views, and it ends by calling refreshData, which decides the
 * upcoming-meetings card and refills slotRequests for the meetings screen. Listeners read profile
 * at click time, and a broadcast update for the same user id replaces profile and rebinds.
 */
package io.aida.plato.activities.connects

import agency.tango.android.avatarview.views.AvatarView
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pnikosis.materialishprogress.ProgressWheel
import com.squareup.picasso.Picasso
import de.greenrobot.event.EventBus
import io.aida.plato.activities.chats.ConversationModalActivity
import io.aida.plato.activities.event_calendars.EventCalendarAdapter
import io.aida.plato.activities.my_calendar.MeetingsWithUserModalActivity
import io.aida.plato.activities.my_calendar.SelectSlotModalActivity
import io.aida.plato.activities.posts.CommentPostedEvent
import io.aida.plato.base.BaseFragment
import io.aida.plato.base.LocalizedStrings
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.avatar.AvatarLoader
import io.aida.plato.utils.json.JsonParser
import io.aida.plato.models.BadgeList
import io.aida.plato.models.CalendarFilters
import io.aida.plato.models.ModelBase
import io.aida.plato.models.ModelList
import io.aida.plato.models.SessionFilters
import io.aida.plato.models.SlotRequests
import io.aida.plato.models.User
import io.aida.plato.app.R
import io.aida.plato.services.BadgeService
import io.aida.plato.services.ConversationService
import io.aida.plato.data.DataCallback
import java.util.ArrayList
import java.util.Arrays
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration

/**
 * Every view field is lateinit and assigned in bindViews, so bindProfile, populateViews and the
 * listeners may only run after bindViews. Reading any of these fields earlier throws
 * UninitializedPropertyAccessException.
 */
class UserProfileFragment : BaseFragment()  {
    /**
     * A new loader replaces this one on every bindProfile call.
     */
    private lateinit var avatarLoader: AvatarLoader
    private lateinit var standingContainer: RelativeLayout
    private lateinit var standingImage: ImageView
    private lateinit var standingTitle: TextView
    /**
     * Parsed from the arguments in onCreate, then replaced by the fetched copy in loadData or by a
     * matching broadcast in onEvent. Every bind and every click reads whichever value is current.
     */
    private lateinit var profile: User
    private lateinit var profileCard: View
    private lateinit var name: TextView
    /**
     * Created in onCreate and used only by the assign-badge listener to fetch the badges that can
     * be given.
     */
    private lateinit var profilePresenter: BadgeService
    private lateinit var status: TextView
    private lateinit var designation: TextView
    private lateinit var company: TextView
    private lateinit var profileImage: AvatarView
    private lateinit var emailCard: View
    private lateinit var email: TextView
    private lateinit var chatCard: View
    private lateinit var phoneCard: View
    private lateinit var assistantPhoneCard: View
    private lateinit var upcomingMeetingsCard: View
    private lateinit var requestMeetingCard: View
    private lateinit var assignBadgeCard: View
    private lateinit var chatLabel: TextView
    private lateinit var phone: TextView
    private lateinit var assistantPhone: TextView
    private lateinit var aboutCard: View
    private lateinit var about: TextView
    private lateinit var aboutLabel: TextView
    private lateinit var badge: TextView
    /**
     * Rebuilt on each bind that finds badges, and left unassigned when the user has none.
     */
    private lateinit var badgesAdapter: BadgeRowAdapter
    private lateinit var  badgeList: RecyclerView
    private lateinit var badgeClickView: View
    private lateinit var emailIcon: ImageView
    private lateinit var phoneIcon: ImageView
    private lateinit var assistantPhoneIcon: ImageView
    private lateinit var chatIcon: ImageView
    private lateinit var upcomingMeetingsIcon: ImageView
    private lateinit var requestMeetingIcon: ImageView
    private lateinit var assignBadgeIcon: ImageView
    private lateinit var requestMeeting: TextView
    private lateinit var assignBadge: TextView
    private lateinit var upcomingMeetings: TextView
    private lateinit var badgeCard: View
    private lateinit var standingImageCard: View
    private lateinit var cardSeparatorMeeting: View
    private lateinit var cardSeparatorUpcomingMeeting: View
    private lateinit var cardSeparatorEmail: View
    private lateinit var cardSeparatorChat: View
    private lateinit var cardSeparatorPhone: View
    private lateinit var cardSeparatorAssistantPhone: View
    private lateinit var cardSeparatorAbout: View
    private lateinit var cardSeparatorBadge: View
    private lateinit var emailLabel: TextView
    private lateinit var phoneLabel: TextView
    private lateinit var assistantPhoneLabel: TextView
    /**
     * mask, badgesView and closeView are shown and hidden together as one overlay by the two badge
     * listeners and by closeView.
     */
    private lateinit var mask: View
    private lateinit var badgesView: RelativeLayout
    private lateinit var badgesContainer: View
    private lateinit var badgesLabel: TextView
    /**
     * The grid inside the badge overlay. Both badge listeners replace its adapter, so it shows
     * whichever list was opened last.
     */
    private lateinit var list: RecyclerView
    private lateinit var closeView: ImageView
    private lateinit var upcomingMeetingFetching: ProgressWheel
    /**
     * Created once and refilled in place by refreshData, never reassigned, so the
     * upcoming-meetings listener reads the latest result. It stays empty until the first fetch
     * succeeds.
     */
    private val slotRequests = SlotRequests()
    private lateinit var sessions: TextView
    private lateinit var sessionsCard: View
    private lateinit var sessionsList: RecyclerView
    /**
     * Covers the screen while assignable badges load. It is hidden in bindViews and hidden again
     * when that fetch answers.
     */
    private lateinit var loadingOverlay: View
    private lateinit var loadingContainer: View
    private lateinit var loadingText: TextView
    private lateinit var progressWheel: ProgressWheel

    /**
     * The layout must contain every id looked up in bindViews.
     */
    override fun getLayoutId(): Int
        = R.layout.user_profile

    override fun onDataUnavailable() {

    }

    /**
     * Binds the argument copy first so the screen fills without waiting; the fetched user then
     * replaces profile and is bound again only while the fragment is active. On failure the
     * argument copy stays on screen. Because bindProfile ends in refreshData, one load can start
     * two slot-request fetches.
     */
    override fun loadData() {
        bindProfile()
        showContent()
        usersService().fetchUser(profile.id, object : DataCallback<User> {
            override fun onSuccess(data: User) {
                // profile is replaced even when the fragment is no longer active, so any later
                // bind uses the fresh data.
                profile = data
                if (isFragmentActive()) bindProfile()
            }

            override fun onFailure(errors: List<String>) {

            }
        })
    }

    /**
     * Maps profile onto every card. Each optional text field follows one rule: a present value
     * shows its view and sets the text, and an absent one sets GONE so the view takes no space. It
     * can run many times, because each call recomputes every visibility, recreates the adapters
     * and ends in refreshData.
     */
    private fun bindProfile() {
        name.text = profile.fullName()
        if (StringUtils.isPresent(profile.statusText())) {
            status.visibility = View.VISIBLE
            status.text = profile.statusText()
        } else {
            status.visibility = View.GONE
        }

        if (StringUtils.isPresent(profile.designation())) {
            designation.visibility = View.VISIBLE
            designation.text = profile.designation()
        } else {
            designation.visibility = View.GONE
        }

        if (StringUtils.isPresent(profile.company())) {
            company.visibility = View.VISIBLE
            company.text = profile.company()
        } else {
            company.visibility = View.GONE
        }

        // A hidden card cannot be tapped, so the phone and email listeners only run for a value
        // that was present at the last bind.
        if (StringUtils.isPresent(profile.phone())) {
            phoneCard.visibility = View.VISIBLE
            phone.text = profile.phone()
        } else {
            phoneCard.visibility = View.GONE
        }

        if (StringUtils.isPresent(profile.email())) {
            emailCard.visibility = View.VISIBLE
            email.text = profile.email()
        } else {
            emailCard.visibility = View.GONE
        }

        // Chat only toggles the card here; its label text is set in populateViews.
        if (profile.isChatEnabled()) {
            chatCard.visibility = View.VISIBLE

        } else {
            chatCard.visibility = View.GONE
        }

        // The assistant phone needs both the permission and a value. If either is missing, the
        // card is hidden.
        if (profile.permissions().showAssistantPhone()) {
            if (StringUtils.isPresent(profile.assistantPhone())) {
                assistantPhoneCard.visibility = View.VISIBLE
                assistantPhone.text = profile.assistantPhone()
            } else {
                assistantPhoneCard.visibility = View.GONE
            }
        } else {
            assistantPhoneCard.visibility = View.GONE
        }
        if (StringUtils.isPresent(profile.about())) {
            aboutCard.visibility = View.VISIBLE
            about.text = profile.about()
        } else {
            aboutCard.visibility = View.GONE
        }

        // Only a non-empty badge list shows the card. A fresh horizontal layout manager and
        // adapter replace the previous ones on every bind.
        if (profile.badges().size != 0) {
            badgeCard.visibility = View.VISIBLE
            val dataLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            badgesAdapter = BadgeRowAdapter(requireActivity(), profile.badges(), appContext())
            badgeList.layoutManager = dataLayoutManager
            badgeList.adapter = wrapAdapter(badgesAdapter)

        } else {
            badgeCard.visibility = View.GONE
        }

        avatarLoader = AvatarLoader()
        avatarLoader.load(profileImage, profile.imageUrl(), profile.avatarName())

        // The upcoming meetings card is only revealed by refreshData
        if (profile.permissions().allowsMeetingRequests()) {
            requestMeetingCard.visibility = View.VISIBLE
            upcomingMeetingsCard.visibility = View.GONE
        } else {
            requestMeetingCard.visibility = View.GONE
            upcomingMeetingsCard.visibility = View.GONE
        }

        // If either list is non-empty, the sessions card is shown.
        val sessionsAvailable: Boolean = profile.sessions().isNotEmpty()
        val meetingsAvailable: Boolean = profile.meetings().isNotEmpty()

        // `or` is Kotlin's non-short-circuit boolean or. Both operands are already computed, so
        // the result matches ||.
        if (sessionsAvailable or meetingsAvailable) {
            sessionsCard.visibility = View.VISIBLE
            // Sessions are added before meetings. With 2 sessions and 1 meeting, the adapter gets
            // 3 rows with the meeting last. The shared ModelBase type lets one list hold both
            // kinds.
            val sessions = ModelList<ModelBase>()

            for (sessionPart in profile.sessions()) {
                sessions.add(sessionPart)
            }
            for (meeting in profile.meetings()) {
                sessions.add(meeting)
            }
            // A new adapter is built per bind on the merged list, and the filter objects passed to
            // it are new and empty.
            val adapter = EventCalendarAdapter(requireActivity(), sessions, appContext(), null, SessionFilters(), CalendarFilters(), true)
            sessionsList.layoutManager = LinearLayoutManager(activity)
            sessionsList.setHasFixedSize(true)
            sessionsList.adapter = adapter
            // The sticky headers read their section data from the same adapter that feeds the
            // list; the previous bind's decoration goes first.
            if (sessionsList.itemDecorationCount > 0) sessionsList.removeItemDecorationAt(0)
            sessionsList.addItemDecoration(StickyHeaderDecoration(adapter))
        } else {
            sessionsCard.visibility = View.GONE
        }

        // The standing is shown only when the app-wide feature flag is on and the user has a
        // non-null standing.
        val standing = profile.standing()
        if (appContext().forActivity(requireActivity()).settings().features().showsStandings() && standing != null) {
            standingContainer.visibility = View.VISIBLE
            // Picasso loads the image asynchronously, while the title and background color are set
            // at once. The cast below requires the container's background to be a
            // GradientDrawable, and its fill takes the standing's own color.
            Picasso.get().load(standing.imageUrl).into(standingImage)
            standingTitle.text = standing.title
            (standingContainer.background as GradientDrawable).setColor(themeHelper().parseColor(standing.color()))
        } else {
            standingContainer.visibility = View.GONE
        }
        // Every bind ends here, so each rebind re-checks meeting access and fetches the slot
        // requests again.
        refreshData()
    }

    /**
     * Decides the upcoming-meetings card on its own. Two callbacks go to
     * AccessChecker.checkAccess: the first checks the current user's meeting rules for this
     * profile and may fetch slot requests, and the second only hides the card.
     */
    override fun refreshData() {
        val meetingEnabled = profile.permissions().allowsMeetingRequests()
        AccessChecker.checkAccess(activity, appContext(), object : ActionCallback {
            override fun execute() {
                val user = usersService().currentUser()
                // The card shows only if the current user may see meetings with this profile under
                // the app's meeting rules. The spinner runs until the fetch answers either way.
                if (user!!.canSeeMeetingsWith(profile, appContext().forActivity(requireActivity()).settings().meetingRules())) {
                    upcomingMeetingsCard.visibility = View.VISIBLE
                    // The meetings screen opens with what this fetch leaves in slotRequests.
                    upcomingMeetingFetching.visibility = View.VISIBLE
                    upcomingMeetingFetching.spin()
                    usersService().fetchSlotRequests(profile.id, object : DataCallback<SlotRequests> {
                        override fun onSuccess(data: SlotRequests) {
                            upcomingMeetingFetching.stopSpinning()
                            upcomingMeetingFetching.visibility = View.GONE
                            // Clear then addAll keeps the same slotRequests object and replaces
                            // its contents rather than appending, so repeated refreshes do not
                            // pile up duplicates.
                            slotRequests.items.clear()
                            slotRequests.addAll(data)
                        }

                        // On failure, the previous slotRequests contents stay in place and are
                        // still what the meetings screen receives.
                        override fun onFailure(errors: List<String>) {
                            upcomingMeetingFetching.stopSpinning()
                            upcomingMeetingFetching.visibility = View.GONE
                        }
                    })

                } else {
                    upcomingMeetingsCard.visibility = View.GONE
                }
            }
        },
            object : ActionCallback {
                override fun execute() {
                    upcomingMeetingsCard.visibility = View.GONE
                }
            })

    }

    /**
     * Returns the overlay bound in bindViews. Calling this before bindViews throws, because the
     * field is lateinit.
     */
    protected fun getLoadingOverlay(): View? {
        return loadingOverlay
    }

    /**
     * Each listener reads profile when clicked, not when registered. A later rebind therefore
     * changes what the cards act on without registering the listeners again.
     */
    override fun setListeners() {
        phoneCard.setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + profile.phone()))
            requireActivity().startActivity(intent)
        }

        assistantPhoneCard.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + profile.assistantPhone()))
            requireActivity().startActivity(intent)
        }

        emailCard.setOnClickListener {
            // The recipient goes in as a one-element EXTRA_EMAIL array, with an empty subject and
            // body. A null email becomes an empty string through the elvis operator.
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.data = Uri.parse("mailto:" + profile.email())
            emailIntent.type = "message/rfc822"
            val intentBuilder = IntentBuilder(emailIntent)
            val emails = arrayOf(profile.email() ?: "")
            intentBuilder.putStringArray(Intent.EXTRA_EMAIL, emails)
            intentBuilder.putString(Intent.EXTRA_SUBJECT, "")
            intentBuilder.putString(Intent.EXTRA_TEXT, "")
            intentBuilder.build()
            requireActivity().startActivity(emailIntent)
        }

        // requireAccess wraps each gated action. The user travels as its string form under "user",
        // the same key onCreate reads from this fragment's own arguments.
        requestMeetingCard.setOnClickListener {
            AccessChecker.requireAccess(activity, appContext(), object : ActionCallback {
                override fun execute() {
                    val intent = Intent(activity, SelectSlotModalActivity::class.java)
                    val intentBuilder = IntentBuilder(intent)
                    intentBuilder.putApp(appContext())
                    intentBuilder.putString("user", profile.toString())
                    intentBuilder.build()
                    startActivity(intent)
                }
            })
        }

        upcomingMeetingsCard.setOnClickListener {
            AccessChecker.requireAccess(activity, appContext(), object : ActionCallback {
                override fun execute() {
                    val intent = Intent(activity, MeetingsWithUserModalActivity::class.java)
                    val intentBuilder = IntentBuilder(intent)
                    intentBuilder.putApp(appContext())
                    intentBuilder.putString("user", profile.toString())
                    // Whatever slotRequests holds at click time is sent; before the first
                    // successful fetch, that is an empty list.
                    intentBuilder.putString("slot_requests", slotRequests.toString())
                    intentBuilder.build()
                    startActivity(intent)
                }
            })
        }

        profileImage.setOnClickListener {
            // With no image URL, the tap does nothing.
            if (StringUtils.isPresent(profile.imageUrl())) {
                val intent = Intent(activity, ShowImageModalActivity::class.java)
                val intentBuilder = IntentBuilder(intent)
                intentBuilder.putApp(appContext())
                intentBuilder.putString("url", profile.imageUrl())
                intentBuilder.build()
                startActivity(intent)
            }
        }

        // Opens the shared overlay with a read-only, three-column grid of this user's own badges,
        // taken from the currently bound profile.
        badgeClickView.setOnClickListener {
            mask.visibility = View.VISIBLE
            badgesView.visibility = View.VISIBLE
            closeView.visibility = View.VISIBLE
            badgesLabel.text = localizedStrings().translate("user_badges.action")
            val badges = profile.badges()
            val mLayoutManager = GridLayoutManager(activity, 3)
            val adapter = BadgeGridAdapter(requireActivity(), badges, appContext())
            list.layoutManager = mLayoutManager
            list.setHasFixedSize(true)
            list.adapter = wrapAdapter(adapter)
        }

        assignBadgeCard.setOnClickListener {
            // The loading overlay stays visible until the badge fetch answers. A failure hides it
            // and shows a toast.
            loadingOverlay.visibility = View.VISIBLE
            profilePresenter.fetchBadges(object : DataCallback<BadgeList> {
                override fun onSuccess(data: BadgeList) {
                    // If the fragment is no longer active, its views are left untouched.
                    if (!isFragmentActive()) return
                    loadingOverlay.visibility = View.GONE
                    mask.visibility = View.VISIBLE
                    badgesView.visibility = View.VISIBLE
                    closeView.visibility = View.VISIBLE
                    badgesLabel.text = localizedStrings().translate("user_badges.action")
                    val mLayoutManager = GridLayoutManager(activity, 3)
                    // Unlike the read-only grid, this adapter gets every fetched badge plus the
                    // profile and an extra true argument.
                    val adapter = BadgeGridAdapter(requireActivity(), data, appContext(), true, profile)
                    list.layoutManager = mLayoutManager
                    list.setHasFixedSize(true)
                    list.adapter = wrapAdapter(adapter)
                }

                override fun onFailure(errors: List<String>) {
                    loadingOverlay.visibility = View.GONE
                    ToastUtil.show(activity, "Loading badges failed, please try again")
                }
            })
        }

        chatCard.setOnClickListener {
            AccessChecker.requireAccess(activity, appContext(), object : ActionCallback {
                override fun execute() {
                    val intent = Intent(activity, ConversationModalActivity::class.java)
                    // An existing conversation with this user, found by id, supplies
                    // conversation_id and its title. With no conversation, only to_id and the full
                    // name go along.
                    val conversations = ConversationService(activity!!, appContext()).conversations()
                    val conversation = conversations.forUser(profile.id)
                    val intentBuilder = IntentBuilder(intent)
                    intentBuilder.putApp(appContext())
                    if (conversation != null) {
                        intentBuilder.putString("conversation_id", conversation.id)
                    }
                    intentBuilder.putString("to_id", profile.id)
                    var chatName = profile.fullName()
                    if (conversation != null) {
                        // titleFor may return null, in which case the full name is kept.
                        chatName = conversation.titleFor(profile.id) ?: chatName
                    }
                    intentBuilder.putString("name", chatName)
                    intentBuilder.build()
                    startActivity(intent)
                }
            })
        }

        // Hides the overlay opened by either badge listener. The grid adapter stays set until the
        // next open replaces it.
        closeView.setOnClickListener {
            mask.visibility = View.GONE
            badgesView.visibility = View.GONE
            closeView.visibility = View.GONE
        }
    }

    /**
     * Looks up every view by id in the inflated layout, and the layout must contain all of these
     * ids. The badge overlay and the loading overlay start hidden.
     */
    override fun bindViews() {
        profileCard = requireView().findViewById(R.id.profile_card)
        emailCard = requireView().findViewById(R.id.email_card)
        email = requireView().findViewById(R.id.email)
        chatCard = requireView().findViewById(R.id.chat_card)
        chatLabel = requireView().findViewById(R.id.chat_label)
        sessionsCard = requireView().findViewById(R.id.sessions_card)
        sessions = requireView().findViewById(R.id.sessions)
        sessionsList = requireView().findViewById(R.id.sessions_list)
        phoneCard = requireView().findViewById(R.id.phone_card)
        phone = requireView().findViewById(R.id.phone)
        phoneIcon = requireView().findViewById(R.id.phone_icon)
        assistantPhoneCard = requireView().findViewById(R.id.assistant_phone_card)
        assistantPhone = requireView().findViewById(R.id.assistant_phone)
        assistantPhoneIcon = requireView().findViewById(R.id.assistant_phone_icon)
        upcomingMeetingsCard = requireView().findViewById(R.id.upcoming_meetings_card)
        upcomingMeetings = requireView().findViewById(R.id.upcoming_meetings)
        upcomingMeetingsIcon = requireView().findViewById(R.id.upcoming_meetings_icon)
        requestMeetingCard = requireView().findViewById(R.id.request_meeting_card)
        requestMeeting = requireView().findViewById(R.id.request_meeting)
        assignBadgeCard = requireView().findViewById(R.id.assign_badge_card)
        assignBadge = requireView().findViewById(R.id.assign_badge)
        aboutCard = requireView().findViewById(R.id.about_card)
        aboutLabel = requireView().findViewById<TextView>(R.id.about_label)
        about = requireView().findViewById<TextView>(R.id.about)
        badgeCard = requireView().findViewById(R.id.badge_card)
        badge = requireView().findViewById(R.id.badge)
        badgeList = requireView().findViewById(R.id.badge_list)
        badgeClickView = requireView().findViewById(R.id.badge_click_view)
        name = requireView().findViewById<TextView>(R.id.profile_name)
        status = requireView().findViewById<TextView>(R.id.profile_status)
        designation = requireView().findViewById<TextView>(R.id.profile_designation)
        company = requireView().findViewById<TextView>(R.id.profile_company)
        profileImage = requireView().findViewById<AvatarView>(R.id.profile_image)
        emailIcon = requireView().findViewById(R.id.email_icon)
        chatIcon = requireView().findViewById(R.id.chat_icon)
        assignBadgeIcon = requireView().findViewById(R.id.assign_badge_icon)
        requestMeetingIcon = requireView().findViewById(R.id.request_meeting_icon)
        standingContainer = requireView().findViewById(R.id.standing_container)
        standingImage = requireView().findViewById(R.id.standing_image)
        standingImageCard = requireView().findViewById(R.id.standing_image_card)
        standingTitle = requireView().findViewById(R.id.standing_title)
        cardSeparatorMeeting = requireView().findViewById(R.id.card_separator_meeting)
        cardSeparatorUpcomingMeeting = requireView().findViewById(R.id.card_separator_upcoming_meeting)
        cardSeparatorEmail = requireView().findViewById(R.id.card_separator_email)
        cardSeparatorChat = requireView().findViewById(R.id.card_separator_chat)
        cardSeparatorPhone = requireView().findViewById(R.id.card_separator_phone)
        cardSeparatorAssistantPhone = requireView().findViewById(R.id.card_separator_assistant_phone)
        cardSeparatorAbout = requireView().findViewById(R.id.card_separator_about)
        cardSeparatorBadge = requireView().findViewById(R.id.card_separator_badge)
        emailLabel = requireView().findViewById(R.id.email_label)
        phoneLabel = requireView().findViewById(R.id.phone_label)
        assistantPhoneLabel = requireView().findViewById(R.id.assistant_phone_label)
        mask = requireView().findViewById(R.id.mask)
        badgesView = requireView().findViewById(R.id.badges_view)
        badgesContainer = requireView().findViewById(R.id.badges_container)
        list = requireView().findViewById(R.id.list)
        badgesLabel = requireView().findViewById(R.id.badges_label)
        closeView = requireView().findViewById(R.id.close_view)
        upcomingMeetingFetching = requireView().findViewById(R.id.upcoming_meeting_fetching)
        // The overlay views start hidden so that only the badge listeners reveal them.
        mask.visibility = View.GONE
        badgesView.visibility = View.GONE
        closeView.visibility = View.GONE
        loadingOverlay = requireView().findViewById(R.id.loading_overlay)
        loadingContainer = requireView().findViewById(R.id.loading_container)
        loadingText = requireView().findViewById(R.id.loading_text)
        loadingOverlay.visibility = View.GONE
        progressWheel = requireView().findViewById(R.id.progress_wheel)
    }

    /**
     * Applies theme colors, tinted icons and translated labels. It writes only static styling and
     * text, so the data-driven visibility set in bindProfile is untouched.
     */
    override fun populateViews() {
        themeHelper().applyBackground(requireView())
        themeHelper().styleCard(emailCard, Arrays.asList<TextView>(email, emailLabel), ArrayList())
        themeHelper().styleCard(chatCard, Arrays.asList<TextView>(chatLabel), ArrayList())
        themeHelper().styleCard(phoneCard, Arrays.asList<TextView>(phone, phoneLabel), ArrayList())
        themeHelper().styleCard(
            assistantPhoneCard,
            Arrays.asList<TextView>(assistantPhone, assistantPhoneLabel),
            ArrayList()
        )
        themeHelper().styleCard(upcomingMeetingsCard, Arrays.asList<TextView>(upcomingMeetings), ArrayList())
        themeHelper().styleCard(assignBadgeCard, Arrays.asList<TextView>(assignBadge), ArrayList())
        themeHelper().styleCard(aboutCard, Arrays.asList<TextView>(aboutLabel, about), ArrayList())
        themeHelper().styleCard(badgeCard, Arrays.asList<TextView>(badge), ArrayList())
        themeHelper().styleCard(requestMeetingCard, Arrays.asList<TextView>(requestMeeting), ArrayList())
        themeHelper().styleListCard(sessionsCard, Arrays.asList<TextView>(sessions), ArrayList())
        themeHelper().styleHeaderCard(profileCard, Arrays.asList<TextView>(status, designation, company), Arrays.asList<TextView>(name))

        upcomingMeetingFetching.setBarColor(themeHelper().accentColor())

        // Each icon is a drawable tinted with the accent color, and both phone cards share the
        // same drawable.
        assistantPhoneIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.phone_black_filled, themeHelper().accentColor()))
        phoneIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.phone_black_filled, themeHelper().accentColor()))
        upcomingMeetingsIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.today, themeHelper().accentColor()))
        emailIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.email_black_filled, themeHelper().accentColor()))
        chatIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.chat_black_filled, themeHelper().accentColor()))
        requestMeetingIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.agenda_selected, themeHelper().accentColor()))
        assignBadgeIcon.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.sponsors_selected, themeHelper().accentColor()))

        cardSeparatorMeeting.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorUpcomingMeeting.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorPhone.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorAssistantPhone.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorAbout.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorBadge.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorEmail.setBackgroundColor(themeHelper().secondaryColor())
        cardSeparatorChat.setBackgroundColor(themeHelper().secondaryColor())

        (standingImageCard.background as GradientDrawable).setColor(themeHelper().highlightColor())
        // The 0.2 alpha fades the whole standing image card view, so its highlight-colored
        // background shows faintly. The standing's own color goes on standingContainer in
        // bindProfile.
        standingImageCard.alpha = .2f
        standingTitle.setTextColor(themeHelper().highlightColor())
        emailLabel.setTextColor(themeHelper().accentColor())
        badge.setTextColor(themeHelper().accentColor())
        phoneLabel.setTextColor(themeHelper().accentColor())
        assistantPhoneLabel.setTextColor(themeHelper().accentColor())

        themeHelper().styleOverlay(badgesContainer)

        // badgesLabel is styled as a card with itself as its only text.
        themeHelper().styleCard(badgesLabel, Arrays.asList<TextView>(badgesLabel), ArrayList())
        closeView.setImageBitmap(ImageUtils.tintedBitmap(requireActivity(), R.drawable.close_filled, themeHelper().iconColor()))

        themeHelper().styleCard(loadingContainer, Arrays.asList<TextView>(loadingText), ArrayList())
        progressWheel.setBarColor(themeHelper().secondaryColor())

        // The badge card and the badge overlay title use the same key, user_badges.action.
        assignBadge.text = localizedStrings().translate("profile.labels.assign_badge")
        sessions.text = localizedStrings().translate("profile.labels.sessions")
        emailLabel.text = localizedStrings().translate("global.labels.email")
        chatLabel.text = localizedStrings().translate("global.labels.chat")
        phoneLabel.text = localizedStrings().translate("global.labels.phone")
        assistantPhoneLabel.text = localizedStrings().translate("global.labels.assistant_phone")
        aboutLabel.text = localizedStrings().translate("about.action")
        badge.text = localizedStrings().translate("user_badges.action")
        requestMeeting.text = localizedStrings().translate("profile.labels.request_meeting")
    }

    /**
     * The arguments must carry the user as a JSON string under "user"; missing arguments or a
     * missing key throw through the !! operators. The localized strings and the badge service are
     * set up here, before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments!!
        val profileS = args.getString("user")
        val profileJson = JsonParser.toJsonObject(profileS!!)
        profile = User(profileJson)
        setLocalizedStrings(LocalizedStrings(requireActivity(), appContext()))
        profilePresenter = BadgeService(requireActivity(), appContext())
    }

    override fun onDestroyView() {
        // Unregistered together with the view so onEvent does not run against views of a destroyed
        // layout. It pairs with the register call in onViewCreated, keeping registrations balanced
        // when the view is recreated.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    // Rebinds the profile when an update for the shown user is broadcast
    fun onEvent(event: CommentPostedEvent) {
        // Only user payloads for the shown id are applied. The payload is parsed into a new User
        // that replaces profile outright, and the rebind also re-runs refreshData. EventBus finds
        // this handler by its onEvent name, so renaming it stops delivery.
        if (event.modelType() == User.modelType()) {
            val user = User(JsonParser.toJsonObject(event.payload()))
            if (profile.id == user.id) {
                profile = user
                bindProfile()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here rather than in onCreate so that it pairs with the unregister call in
        // onDestroyView.
        EventBus.getDefault().register(this)
    }


}
