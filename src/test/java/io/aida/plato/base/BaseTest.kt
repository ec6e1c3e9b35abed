/*
 * Robolectric tests for three base helpers. LocalizedStrings looks up a key first in the bundled
 * text for the current language, then in the organisation's server-supplied strings, then in
 * Android resources. ThemeColors fills in defaults and ThemeHelper paints views. ModalActivity
 * builds its screen from intent extras. Each test starts with TestSupport.setUp, which gives the
 * context and level; one test also edits the organisation record that setUp's returned object
 * holds, and it does so before the organisation is loaded.
 */
package io.aida.plato.base

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.AppConfig
import io.aida.plato.LanguageManager
import io.aida.plato.TestSupport
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseTest {
    /**
     * AppConfig keeps this flag across tests in the same process, so it is put back here after the
     * first test turns it off. Later tests then see local translations first again.
     */
    @After
    fun tearDown() {
        AppConfig.localTranslationEnabled = true
    }

    @Test
    fun translatesFromLocalLanguageThenOverridesThenResources() {
        val server = TestSupport.setUp()
        // The override is written into the organisation's strings before loadOrganisation runs. It
        // only shows up once local translation is turned off below.
        server.find("organisations", "org1")!!.getJSONObject("strings").put("global.labels.about", "About us")
        TestSupport.loadOrganisation()
        val strings = LocalizedStrings(TestSupport.context, TestSupport.level)
        // With local translation on, the bundled English text beats the server override. Switching
        // to de then shows that the same key follows the current language.
        assertEquals("About", strings.translate("global.labels.about"))
        LanguageManager.setLanguage(TestSupport.context, TestSupport.level, "de")
        assertEquals("Über", strings.translate("global.labels.about"))
        // The language goes back to en so that the remaining checks do not run under de.
        LanguageManager.setLanguage(TestSupport.context, TestSupport.level, "en")

        // With local translation off, the lookup falls through to the organisation override. A key
        // found only as an app resource (app_name) comes from resources, and an unknown key gives
        // an empty string rather than the key or null.
        AppConfig.localTranslationEnabled = false
        assertEquals("About us", strings.translate("global.labels.about"))
        assertEquals("Plato", strings.translate("app_name"))
        assertEquals("", strings.translate("no.such.key"))
    }

    @Test
    fun readsThemeColoursWithBlackForMissingKeys() {
        // Only primary is supplied, so every other colour falls back to black and the image URL to
        // null.
        val colors = ThemeColors(JSONObject().put("primary", "#1565c0"))
        assertEquals("#1565c0", colors.primary)
        assertEquals("#000000", colors.textCard)
        assertNull(colors.backgroundImageUrl)

        // ThemeHelper reads the level's theme, so setUp has to run before the view is themed.
        TestSupport.setUp()
        val text = TextView(TestSupport.context)
        ThemeHelper(TestSupport.context, TestSupport.level).themeViews(text, listOf(text), emptyList())
        assertEquals(Color.parseColor("#ffffff"), (text.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#212121"), text.currentTextColor)
    }

    @Test
    fun organisationScreenIsBuiltFromTheLevelExtra() {
        TestSupport.setUp()
        // A plain Fragment class name is enough for ModalActivity to create the content fragment.
        // The checks show the level extra both loads the organisation and is passed on in the
        // fragment's arguments, while the title extra fills the header.
        val intent = Intent(TestSupport.context, ModalActivity::class.java)
            .putExtra("level", TestSupport.LEVEL).putExtra("title", "Hello")
            .putExtra("fragment", Fragment::class.java.name)
        val activity = Robolectric.buildActivity(ModalActivity::class.java, intent).setup().get()
        assertEquals("Aida Summit", activity.organisation.getName())
        assertEquals("Hello", activity.findViewById<TextView>(R.id.modal_title).text.toString())
        assertEquals(TestSupport.LEVEL, activity.supportFragmentManager.findFragmentById(R.id.modal_container)!!.arguments!!.getString("level"))
    }
}
