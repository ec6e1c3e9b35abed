/*
 * Shows one chat conversation, loads its message history page by page and keeps it live through an
 * ActionCable channel subscription. onCreate reads the level, conversation and recipient from the
 * arguments and builds the socket URI. onFirstLoad then fetches the conversation (from the server
 * when only an id is known) and its first page of messages into a MessagesListAdapter. onResume
 * subscribes to the conversation channel with five handler classes and onPause disconnects it, so
 * the conversation is marked active in Plato only while resumed. Sending goes through
 * ConversationService: a queued send to a recipient creates the conversation when none exists,
 * otherwise the message is posted to the existing conversation and prepended locally.
 */
package io.aida.plato.activities.chats

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.hosopy.actioncable.ActionCable
import com.hosopy.actioncable.Channel
import com.hosopy.actioncable.Consumer
import com.hosopy.actioncable.Subscription
import com.pnikosis.materialishprogress.ProgressWheel
import io.aida.plato.AppContext
import io.aida.plato.Level
import io.aida.plato.AppSession
import io.aida.plato.Plato
import io.aida.plato.app.R
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.components.chatkit.messages.MessagesList
import io.aida.plato.components.chatkit.messages.MessagesListAdapter
import io.aida.plato.models.ConnectMessage
import io.aida.plato.models.Conversation
import io.aida.plato.models.ConversationResponse
import io.aida.plato.models.MessageList
import io.aida.plato.models.User
import io.aida.plato.services.ConversationService
import io.aida.plato.data.DataCallback
import io.aida.plato.base.BaseFragment
import io.aida.plato.base.ItemCallbacks
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.SafeExecutor
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.StringUtils
import io.aida.plato.utils.ToastUtil
import io.aida.plato.utils.json.JsonParser
import de.greenrobot.event.EventBus
import java.net.URI
import java.util.Arrays

/**
 * Also serves as ItemCallbacks: getItemCount and loadItems expose the messages, and openSettings
 * opens the settings modal.
 */
public class ConversationFragment : BaseFragment(), ItemCallbacks {

    /**
     * Set in onCreate from the app session. Its id tells the adapter which messages are the user's
     * own, and ReceivedHandler uses it to skip the user's own echoes.
     */
    internal lateinit var currentUser: User
    /**
     * Null or blank means no conversation exists yet; the send button then uses a queued send to
     * recipientId and sets this from the response.
     */
    private var conversationId: String? = null
    private var conversation: Conversation? = null
    /**
     * Newest message sits at index 0: sent and received messages are inserted at 0, and older
     * pages from load-more are appended at the end.
     */
    internal var messages: MessageList = MessageList()
    /**
     * Read only on a queued send, where it must be non-null or the !! throws.
     */
    private var recipientId: String? = null
    private var messagesList: MessagesList? = null
    /**
     * Replaced on every setData call, so ReceivedHandler reads it through the fragment each time
     * rather than keeping its own reference.
     */
    internal var messagesAdapter: MessagesListAdapter<ConnectMessage>? = null
    private var sendButton: ImageView? = null
    private var text: EditText? = null
    private var container: View? = null
    private var loadingOverlay: View? = null
    private var retryOverlay: View? = null
    private var loadingContainer: View? = null
    private var loadingText: TextView? = null
    private var progressWheel: ProgressWheel? = null
    private var retry: Button? = null
    private var retryContainer: View? = null
    private var retryText: TextView? = null
    private var editContainer: View? = null
    private var conversationService: ConversationService? = null

    /**
     * Guards against double sends: it is set when a send starts and cleared in both the success
     * and error callbacks.
     */
    private var isSending = false
    /**
     * Set by the host through setModalActivity. The subscription handlers post to its UI thread
     * and skip that work while it is null; updateModalHeader only sets the title when it is set.
     */
    internal var modalActivity: ConversationModalActivity? = null

    /**
     * Built once in onCreate; every consumer created in subscribeToChannel reuses it.
     */
    private lateinit var uri: URI
    private val consumerOptions = Consumer.Options()

    /**
     * Each subscribeToChannel call stores its new consumer here, and onPause disconnects it.
     */
    private var cableConsumer: Consumer? = null
    private var cableSubscription: Subscription? = null

    /**
     * The reference is kept after disconnecting; the next onResume overwrites it with a fresh
     * consumer.
     */
    private fun disconnectChannel() {
        if (cableConsumer != null) {
            cableConsumer?.disconnect()
        }
    }

    /**
     * Requires the level argument and a logged-in session user; the !! calls throw if either is
     * missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = arguments
        val appContext = Level.create(JsonParser.parse(extras!!.getString("level")!!))
        currentUser = appSession().user!!
        conversationService = ConversationService(activity!!, appContext!!)

        // A full conversation passed in the arguments takes precedence: the id lookup below only
        // runs when none was passed.
        extras.getString("conversation")?.let {
            conversation = Conversation(JsonParser.parse(it))
        }

        conversationId = extras.getString("conversation_id")

        extras.getString("feature_id")
        recipientId = extras.getString("to_id")

        // Tries the service's lookup by id. If conversation is still null afterwards,
        // fetchConversation asks the server for it.
        if (conversationId != null && conversation == null) {
            conversation = conversationService!!.getConversationById(conversationId!!)
        }

        val token = AppSession.getToken(requireActivity(), appContext)!!
        // Token part after the last ':' up to the first quote
        val authToken = token.split(":").last().split('"').first()

        // Credentials travel as query parameters. With a token ending in :abc"} the extraction
        // above gives abc, so the URI ends with ?uid=<user id>&token=abc.
        uri = URI(AppContext.socketUrl() + "?uid=" + currentUser.id + "&token=" + authToken)
    }

    /**
     * With a conversation already known it goes straight to loadMessages. Otherwise it downloads
     * the conversation response and picks conversationId from it, so conversationId must be set on
     * that path or the !! throws. showLoading decides whether the content is hidden behind the
     * spinner overlay.
     */
    private fun fetchConversation(showLoading : Boolean) {
        if (conversation == null) {
            if (showLoading) {
                this.container!!.visibility = View.GONE
                this.retryOverlay!!.visibility = View.GONE
                this.loadingOverlay!!.visibility = View.VISIBLE
                progressWheel!!.spin()
            }

            conversationService!!.getConversation(object : DataCallback<ConversationResponse> {
                override fun onSuccess(data: ConversationResponse) {
                    // Results can arrive after the fragment is gone, so view updates are skipped
                    // when it is no longer active.
                    if(isFragmentActive()) {
                        conversation = data.getConversation(conversationId!!)

                        if (conversation != null) {
                            updateModalHeader()
                            loadMessages(showLoading = showLoading)
                            // onResume ran before the conversation was known and returned early,
                            // so the subscription starts here if the fragment is still resumed.
                            if (isResumed) subscribeToChannel()
                        } else {
                            // The response has no conversation with that id, so the retry overlay
                            // is shown and the user can fetch again.
                            loadingOverlay!!.visibility = View.GONE
                            retryOverlay!!.visibility = View.VISIBLE
                        }
                    }
                }
                override fun onError(errors: List<String>) {
                    if(isFragmentActive()) {
                        loadingOverlay!!.visibility = View.GONE
                        retryOverlay!!.visibility = View.VISIBLE
                    }
                }
            })
        } else {
            // The known-conversation path makes no server fetch; the header is set from the
            // existing object.
            loadMessages(showLoading = showLoading)
            updateModalHeader()
        }
    }

    /**
     * Loads the first page (both cursors empty) and rebuilds the adapter through setData. With
     * showLoading, the content stays hidden behind the loading overlay until the page arrives.
     * Either path shows the retry overlay on failure.
     */
    private fun loadMessages(showLoading : Boolean) {
        if (showLoading) {
            container!!.visibility = View.GONE
            retryOverlay!!.visibility = View.GONE
            loadingOverlay!!.visibility = View.VISIBLE
            progressWheel!!.spin()
            conversationService!!.loadMessages(this.conversation!!, "", "", object : DataCallback<MessageList> {
                override fun onSuccess(data: MessageList) {
                    if (isFragmentActive()) {
                        messages = data
                        setData()
                        loadingOverlay!!.visibility = View.GONE
                        container!!.visibility = View.VISIBLE
                    }
                }

                override fun onError(errors: List<String>) {
                    ToastUtil.show(activity, strings().translate("chat.message.messages_load_error"))
                    loadingOverlay!!.visibility = View.GONE
                    retryOverlay!!.visibility = View.VISIBLE
                }
            })
        } else {
            // Quiet path, used after a queued send creates the conversation: the list is replaced
            // without hiding the content.
            conversationService!!.loadMessages(this.conversation!!, "", "", object : DataCallback<MessageList> {
                override fun onSuccess(data: MessageList) {
                    messages = data
                    setData()
                }

                override fun onError(errors: List<String>) {
                    ToastUtil.show(activity, strings().translate("chat.message.messages_load_error"))
                    loadingOverlay!!.visibility = View.GONE
                    retryOverlay!!.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Returns without subscribing while no conversation is known; the first queued send, or the
     * fetch that finds the conversation by id, calls this again once one exists.
     */
    private fun subscribeToChannel() {
        val conversation = this.conversation ?: return

        // Reconnection is switched on in the shared options before each consumer is built from the
        // stored URI.
        consumerOptions.reconnection = true
        val consumer = ActionCable.createConsumer(uri, consumerOptions)
        cableConsumer = consumer
        if (consumer != null) {
            // The channel name plus the conversation_id parameter select the server stream this
            // subscription receives.
            val channel = Channel("ConversationChannel")
            channel.addParam("conversation_id", conversation.id)

            cableSubscription = consumer.subscriptions.create(channel)
            // Each handler gets this fragment and posts to modalActivity's UI thread;
            // ReceivedHandler is the only one that changes the message list.
            cableSubscription?.onConnected(ConnectedHandler(conversation, this))
            cableSubscription?.onDisconnected(DisconnectedHandler(conversation, this))
            cableSubscription?.onFailed(FailedHandler(conversation, this))
            cableSubscription?.onRejected(RejectedHandler(conversation, this))
            cableSubscription?.onReceived(ReceivedHandler(conversation, this))
            consumer.connect()
        }
    }

    /**
     * setupListeners, styleViews and the loading paths dereference these views with !!, so this
     * lookup has to run first; both overlays start hidden.
     */
    override fun bindViews() {
        messagesList = requireView().findViewById<View>(R.id.list) as MessagesList
        container = requireView().findViewById(R.id.container)
        loadingOverlay = requireView().findViewById(R.id.loading_overlay)
        loadingContainer = requireView().findViewById(R.id.loading_container)
        loadingText = requireView().findViewById<View>(R.id.loading_text) as TextView
        progressWheel = requireView().findViewById<View>(R.id.progress_wheel) as ProgressWheel
        retryOverlay = requireView().findViewById(R.id.retry_overlay)
        retryContainer = requireView().findViewById(R.id.retry_container)
        retryText = requireView().findViewById<View>(R.id.retry_text) as TextView
        retry = requireView().findViewById<View>(R.id.retry) as Button
        sendButton = requireView().findViewById<View>(R.id.send) as ImageView
        text = requireView().findViewById<View>(R.id.text) as EditText
        editContainer = requireView().findViewById(R.id.edit_container)

        loadingOverlay?.visibility = View.GONE
        retryOverlay?.visibility = View.GONE
    }

    /**
     * Ends with setData, so an adapter exists with whatever messages are loaded, possibly none,
     * before any fetch completes.
     */
    override fun setupListeners() {
        sendButton!!.setOnClickListener(View.OnClickListener {
            if (isSending) {
                return@OnClickListener;
            }
            val body = text!!.text.toString()
            // Blank input only shows a warning: the button stays at full alpha and isSending is
            // unchanged.
            if(StringUtils.isBlank(body)) {
                ToastUtil.showWarning(activity, strings().translate("chat.message.no_message_error"))
            } else {
                // The half alpha marks a send in progress; every callback restores 1.0 and clears
                // isSending.
                sendButton!!.alpha = 0.5f
                isSending = true
                // No conversation id yet means this is the first message to recipientId, and the
                // server reply is the new conversation's JSON.
                if (StringUtils.isBlank(conversationId)) {
                    conversationService!!.sendQueuedMessage(body, recipientId!!, object : DataCallback<String> {
                        override fun onSuccess(data: String) {
                            sendButton!!.alpha = 1.0f
                            isSending = false
                            val json = JsonParser.parse(data)
                            conversation = Conversation(json)
                            conversationId = conversation?.id
                            text!!.setText("")
                            // Marks the new conversation as active, as onResume does for an
                            // existing one.
                            Plato.setActiveConversationId(conversation?.id)
                            // Reloads without the overlay, so the sent message comes back in the
                            // server's first page instead of being added locally.
                            loadMessages(false)

                            // A new chat has no conversation before this point, so the live
                            // subscription starts here while resumed; otherwise onResume starts it.
                            if (isResumed) subscribeToChannel()
                        }

                        override fun onError(errors: List<String>) {
                            ToastUtil.show(activity, strings().translate("chat.send_message.error"))
                            sendButton?.alpha = 1.0f
                            isSending = false
                        }
                    })
                } else {
                    // Existing conversation: the returned message goes to index 0 of both the list
                    // and the adapter. ReceivedHandler skips the sender's own echo, so it is not
                    // added twice.
                    conversationService!!.sendMessage(body, conversation!!, object : DataCallback<ConnectMessage> {
                        override fun onSuccess(data: ConnectMessage) {
                            sendButton!!.alpha = 1.0f
                            isSending = false
                            messages.add(0, data)
                            messagesAdapter!!.addToStart(data, true)
                            text!!.setText("")
                        }

                        override fun onError(errors: List<String>) {
                            ToastUtil.show(activity, strings().translate("chat.send_message.error"))
                            sendButton?.alpha = 1.0f
                            isSending = false
                        }
                    })
                }
            }
        })

        // Retry always shows the loading overlay again; with no conversation known it refetches
        // from the server.
        retry?.setOnClickListener(View.OnClickListener {
            fetchConversation(true)
        })

        setData()
    }

    /**
     * Applies the theme to the retry, loading and input views; the send icon is a bitmap tinted
     * with the primary color.
     */
    override fun styleViews() {
        themeHelper().styleButtons(Arrays.asList(retry!!))
        themeHelper().styleTextViews(retryContainer!!, Arrays.asList(retryText!!), ArrayList())
        themeHelper().styleTextViews(loadingContainer!!, Arrays.asList(loadingText!!), ArrayList())
        themeHelper().styleContainer(editContainer!!)
        themeHelper().styleEditTexts(Arrays.asList(text!!))

        this.text!!.setHintTextColor(this.themeHelper().getPrimaryColor())
        val image = ImageUtils.tintedBitmap(activity!!, R.drawable.chat_send, themeHelper().getPrimaryColor())
        sendButton!!.setImageBitmap(image)
        themeHelper().styleScreen(requireView())
        this.progressWheel!!.barColor = this.themeHelper().getPrimaryColor()
    }

    /**
     * Builds a fresh adapter on each call and hands it the whole messages list, so calling it
     * after replacing messages redraws from scratch. It runs from setupListeners, onFirstLoad and
     * each first-page load.
     */
    private fun setData() {
        LinearLayoutManager(activity).setReverseLayout(true)

        val senderId = currentUser.id

        // No-op image loader
        messagesAdapter = MessagesListAdapter<ConnectMessage>(senderId, { _, _, _ -> }, themeHelper(), strings())
        messagesList!!.setAdapter(messagesAdapter)
        messagesAdapter!!.addToEnd(messages, false)
        // Load-more passes messages.oldestId() as the cursor and appends the returned page to both
        // the list and the adapter, keeping the order newest first.
        messagesAdapter!!.setLoadMoreListener(object: MessagesListAdapter.LoadMoreListener{
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                conversationService!!.loadMessages(conversation!!, messages.oldestId(), "", object : DataCallback<MessageList> {
                    override fun onSuccess(data: MessageList) {
                        messages.addAll(data)
                        messagesAdapter!!.addToEnd(data, false)
                    }

                    override fun onError(errors: List<String>) {
                        ToastUtil.show(activity, strings().translate("chat.message.messages_load_error"))
                    }
                })
            }
        })
    }

    /**
     * A new chat with only a recipient has neither an id nor a conversation, so nothing is fetched
     * and an empty list shows until the first send.
     */
    override fun onFirstLoad() {
        if (StringUtils.isNotEmpty(conversationId) || conversation != null) {
            fetchConversation(true)
        }

        setData()
        applyStyles()
    }

    /**
     * Returns without calling the callback when no conversation exists. Otherwise it passes this
     * fragment's extras and the conversation's string form to the settings modal, starts it
     * through modalActivity and reports success.
     */
    override fun openSettings(callback: DataCallback<Any>) {
        if (conversation == null) {
            return
        }

        val intent = Intent(context, ConversationSettingsModalActivity::class.java)
        val builder = IntentBuilder(intent)
        builder.addExtras(intentExtras())
        builder.putExtra("feature_id", "")
        builder.putExtra("conversation", conversation!!.toString())
        builder.build()

        modalActivity?.startActivity(intent)
        callback.onSuccess("")
    }

    override fun getLayoutResId(): Int {
        return R.layout.conversation
    }

    /**
     * Acts only for an existing conversation: it calls the service's subscribe with the id and
     * posts a ConversationEvent on the default EventBus.
     */
    override fun onSessionEnd() {
        if (StringUtils.isNotEmpty(conversationId)) {
            conversationService!!.subscribe(conversationId!!)
            EventBus.getDefault().post(ConversationEvent(conversationId!!))
        }
    }

    /**
     * Clears the active id and closes the socket, pairing with onResume, which sets both up again.
     */
    override fun onPause() {
        Plato.setActiveConversationId(null)
        disconnectChannel()

        super.onPause()
    }

    /**
     * Subscribes on every resume. With no conversation yet, subscribeToChannel returns early, and
     * the fetch or the first send starts it later.
     */
    override fun onResume() {
        super.onResume()

        Plato.setActiveConversationId(conversation?.id)
        subscribeToChannel()
    }

    /**
     * The host must call this before handlers or header updates can reach its UI.
     */
    fun setModalActivity(activity: ConversationModalActivity) {
        modalActivity = activity
    }

    /**
     * Runs through SafeExecutor and only when a modal activity is set. The hosting activity is
     * cast to ModalActivity, and the title comes from the conversation as seen by the current
     * user, so conversation must be non-null here.
     */
    private fun updateModalHeader() {
        SafeExecutor.run(object : ActionCallback {
            override fun execute() {
                if (modalActivity != null) {
                    var activity = this@ConversationFragment.requireActivity() as ModalActivity
                    activity.setHeaderTitle(conversation!!.getTitle(this@ConversationFragment.currentUser.id))
                }
            }
        })
    }

    override fun getSettingsIcon(): Int {
        return R.drawable.modal_settings
    }

    /**
     * Counts the loaded messages, including load-more pages and messages added live or by sending.
     */
    override fun getItemCount() = messages.size

    /**
     * Fetches the first page for the caller without touching the adapter; while no conversation
     * exists it does nothing and never calls back.
     */
    override fun loadItems(callback: DataCallback<Any>) {
        conversation?.let { conversationService!!.loadMessages(it, "", "", DataCallback { data -> callback.onSuccess(data) }) }
    }
}
