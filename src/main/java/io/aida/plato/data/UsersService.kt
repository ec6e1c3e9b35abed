/*
 * Each fetch goes through one ApiClient and uses parsed to turn the reply text into models.
 * currentUser reads the session instead and makes no request.
 */
package io.aida.plato.data

import android.content.Context
import io.aida.plato.AppSession
import io.aida.plato.Level
import io.aida.plato.models.Slot
import io.aida.plato.models.SlotRequest
import io.aida.plato.models.SlotRequests
import io.aida.plato.models.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * The organisation's users: one user by id, the signed-in one, a user's free slots, asking to meet in one and
 * the signed-in user's meeting requests with a user.
 */
class UsersService(private val context: Context, private val level: Level) {
    private val api = ApiClient(context, level)

    fun currentUser(): User? = AppSession(context, level).user

    /**
     * The id goes straight into the path, so "7" gives "/users/7".
     */
    fun fetchUser(id: String?, callback: DataCallback<User>) = api.get("/users/$id", parsed(callback) { User(JSONObject(it)) })

    fun fetchFreeSlots(userId: String?, callback: DataCallback<List<Slot>>) =
        api.get("/users/$userId/slots", parsed(callback) { JSONArray(it).let { a -> List(a.length()) { i -> Slot(a.getJSONObject(i)) } } })

    fun requestSlot(slot: Slot, callback: DataCallback<SlotRequest>) =
        api.post("/slot_requests", JSONObject().put("slot_id", slot.id), parsed(callback) { SlotRequest(JSONObject(it)) })

    fun fetchSlotRequests(userId: String?, callback: DataCallback<SlotRequests>) =
        api.get("/users/$userId/slot_requests", parsed(callback) { SlotRequests(JSONArray(it)) })
}

/** A reply's text parsed into what the caller asked for. */
fun <T> parsed(callback: DataCallback<T>, parse: (String) -> T) = object : DataCallback<String> {
    // parse runs on the main thread, where ApiClient delivers replies; errors pass through
    // unparsed.
    override fun onSuccess(data: String) = callback.onSuccess(parse(data))
    override fun onError(errors: List<String>) = callback.onError(errors)
}
