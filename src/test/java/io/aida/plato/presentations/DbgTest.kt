package io.aida.plato.presentations
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.aida.plato.TestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @Test fun a() {
        ShadowLog.stream = System.out
        TestSupport.setUp()
        var done = false
        val t = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) { println("DBG loaded $bitmap"); done = true }
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) { println("DBG failed $e"); e?.printStackTrace(); done = true }
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) { println("DBG prepare") }
        }
        Picasso.get().setLoggingEnabled(true)
        Picasso.get().load("file://" + java.io.File("src/main/res/drawable/forward.png").absolutePath).into(t)
        runCatching { TestSupport.waitFor { done } }.onFailure { println("DBG timeout") }
        Thread.getAllStackTraces().forEach { (th, st) -> if (th.name.contains("Picasso")) println("DBG thread ${th.name} ${th.state} ${st.take(8).joinToString(" | ")}") }
    }
}
