/*
 * A modal that loads the "url" extra with Picasso into a plain ImageView added to the modal
 * container.
 */
package io.aida.plato.activities.connects

import android.widget.FrameLayout
import android.widget.ImageView
import com.squareup.picasso.Picasso
import io.aida.plato.activities.navigation.ModalActivity
import io.aida.plato.app.R

/** Shows the image at the "url" extra over the whole screen. */
class ShowImageModalActivity : ModalActivity() {
    /**
     * super.initData is not called, so no fragment is created and the header title stays unset.
     */
    override fun initData() {
        val image = ImageView(this).also { findViewById<FrameLayout>(R.id.modal_container).addView(it) }
        Picasso.get().load(intent.getStringExtra("url")).into(image)
    }
}
