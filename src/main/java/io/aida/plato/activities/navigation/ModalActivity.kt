/*
 * The frame of a modal screen. onCreate sets the modal layout and bindViews wires the header.
 * initData then titles the header from the "title" extra and attaches the hosted fragment into
 * modal_container, reusing one the fragment manager already holds. Subclasses override
 * createFragment, initData or both.
 */
package io.aida.plato.activities.navigation

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.aida.plato.app.R
import io.aida.plato.base.OrganisationActivity
import io.aida.plato.base.BaseFragment
import io.aida.plato.data.DataCallback

/**
 * Hosts one fragment, handing it the intent's extras as its arguments, under a header with a title,
 * a close button and a settings icon. The plain host makes the fragment named by the "fragment" extra;
 * the named modal activities make their own.
 */
open class ModalActivity : OrganisationActivity() {
    protected var fragment: Fragment? = null
    private lateinit var headerTitle: TextView
    protected lateinit var settingsIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set here, ahead of the hooks, so that bindViews can find the header views.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modal)
    }

    open fun createFragment(): Fragment =
        Class.forName(intent.getStringExtra("fragment")!!).getDeclaredConstructor().newInstance() as Fragment

    override fun bindViews() {
        headerTitle = findViewById(R.id.modal_title)
        settingsIcon = findViewById(R.id.modal_settings)
        findViewById<ImageView>(R.id.modal_close).setOnClickListener { finish() }
        themeHelper.themeViews(findViewById(R.id.modal_header), listOf(headerTitle), listOf(headerTitle))
    }

    override fun initData() {
        setHeaderTitle(intent.getStringExtra("title"))
        // After the activity is recreated, the fragment manager has already restored the hosted
        // fragment, so a new one is made only when none is found.
        fragment = supportFragmentManager.findFragmentById(R.id.modal_container)
        if (fragment == null) {
            // The fragment receives the intent's extras as its arguments, so it reads the same
            // keys as its host.
            fragment = createFragment().also { it.arguments = intent.extras }
            // commitNow attaches the fragment synchronously, before the settings icon check below.
            supportFragmentManager.beginTransaction().replace(R.id.modal_container, fragment!!).commitNow()
        }
        (fragment as? BaseFragment)?.takeIf { it.getSettingsIcon() != 0 }?.let { hosted ->
            settingsIcon.setImageResource(hosted.getSettingsIcon())
            // The icon is shown only for a BaseFragment whose getSettingsIcon is non-zero;
            // otherwise it keeps the visibility set in the layout.
            settingsIcon.visibility = View.VISIBLE
            // openSettings gets a callback that ignores its result.
            settingsIcon.setOnClickListener { hosted.openSettings(DataCallback { }) }
        }
    }

    /**
     * refresh does nothing here, so BaseActivity's loadOrRefresh is not reached through refresh
     * for modals.
     */
    override fun refresh() {
    }

    fun setHeaderTitle(title: String?) {
        // A null title shows as empty text.
        headerTitle.text = title ?: ""
    }
}
