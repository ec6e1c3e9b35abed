/*
 * A shared Robolectric fixture. It keeps one stub server for the whole test JVM, points the app's
 * endpoints at it and offers a polling wait that pumps the main looper. Tests call setUp before
 * anything else: it resets the server, rewires AppConfig, signs in and then blocks until the
 * organisation is fetched. Every later network reply in the tests is observed through waitFor,
 * because callbacks reach the main looper only when it is idled.
 */
package io.aida.plato

import android.content.Context
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import io.aida.plato.data.DataCallback
import io.aida.plato.data.FeatureProvider
import io.aida.plato.models.Feature
import io.aida.plato.stub.StubServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Starts the stub server once, resets its state for each test and signs in as a finished sign-in would. */
object TestSupport {
    /**
     * Lazy, so the server starts on first use and is then shared by every test class in the run;
     * reset is what isolates tests from each other.
     */
    val server: StubServer by lazy { StubServer().start() }
    const val LEVEL = """{"organisation_id":"org1"}"""
    /**
     * A getter, so each read builds a fresh Level from LEVEL. Tests compare these with
     * assertEquals and pass the same text as the "level" intent extra.
     */
    val level get() = Level.create(JSONObject(LEVEL))
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** A fresh server state, the organisation loaded and, unless userId is null, that user signed in. */
    fun setUp(userId: String? = "u1"): StubServer {
        // Android starts Picasso's provider with the app; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "io.aida.plato.app.com.squareup.picasso")
        server.reset()
        AppConfig.apiUrl = server.apiUrl
        AppConfig.socketUrl = server.socketUrl
        // The !! makes setUp fail at once if the reset server has no such user. The token is
        // derived from the id, so "u1" signs in with "token-u1".
        if (userId != null) AppSession.signIn(context, level, server.find("users", userId)!!, "token-$userId")
        loadOrganisation()
        return server
    }

    /** Fetches the organisation's config as the app does before it opens a screen. */
    fun loadOrganisation() {
        var loaded = false
        // Only onSuccess is overridden. A failed fetch leaves loaded false, and waitFor then
        // throws after its 15 second default.
        FeatureProvider(context, level).fetch(object : DataCallback<Feature> {
            override fun onSuccess(data: Feature) { loaded = true }
        })
        waitFor { loaded }
    }

    /** Runs the main looper until condition holds (replies arrive from background threads). */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is tested before the deadline, so a condition that is already true returns
        // even at the timeout. Otherwise check throws IllegalStateException with "timed out".
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the callbacks that background threads have posted to the main looper;
            // the 10 ms sleep gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
