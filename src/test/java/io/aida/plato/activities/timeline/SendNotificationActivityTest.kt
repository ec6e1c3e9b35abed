/*
 * Robolectric tests for the screen that posts a notification message, with an optional image, to
 * the fake server. A send shows the overlay, posts the trimmed message with the user's id, toasts
 * and finishes with RESULT_OK. A blank text or a signed-out user is stopped with a toast before
 * anything is sent. The image path runs from the camera tap to a bottom-sheet row, a capture or
 * gallery intent, and then a uCrop request whose result is fed back before posting. Native
 * graphics mode lets bitmaps really be encoded and decoded.
 */
package io.aida.plato.activities.timeline

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.aida.plato.AppConfig
import io.aida.plato.AppSession
import io.aida.plato.TestSupport
import io.aida.plato.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendNotificationActivityTest {
    private fun start(): SendNotificationActivity = starting().get()

    /**
     * setup runs create, start and resume. The controller is returned so that a caller can
     * recreate the activity.
     */
    private fun starting() = Robolectric.buildActivity(SendNotificationActivity::class.java,
        Intent(TestSupport.context, SendNotificationActivity::class.java).putExtra("level", TestSupport.LEVEL)).setup()

    /**
     * Sets the text directly and taps post, as a submitting user would.
     */
    private fun SendNotificationActivity.post(message: String) {
        findViewById<TextView>(R.id.message).text = message
        findViewById<Button>(R.id.post).performClick()
    }

    private fun overlay(activity: Activity) = activity.findViewById<View>(R.id.overlay).visibility

    /** Taps the camera, then the sheet's row (Dexter finds the permission granted) and returns the intent then started. */
    private fun pick(activity: SendNotificationActivity, row: String): Intent {
        activity.findViewById<View>(R.id.camera).performClick()
        // The sheet's content is taken as the bottom sheet layout's last child. Its first child
        // holds one TextView per row, and each row is matched by its label.
        val sheet = activity.getBottomSheet()!!.let { it.getChildAt(it.childCount - 1) as ViewGroup }
        val rows = sheet.getChildAt(0) as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == row }.performClick()
        // Idling the main looper lets posted callbacks run, so the capture or gallery intent has
        // been started before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Checks that the crop step comes next and returns its request, so the crop result can be fed
     * back.
     */
    private fun cropRequest(activity: Activity) = shadowOf(activity).nextStartedActivity.also {
        assertEquals(UCropActivity::class.java.name, it.component!!.className)
    }

    /**
     * Writes a 40 by 20 PNG to the file, which makes a square crop easy to recognise by its size.
     */
    private fun image(file: File) = file.also { out ->
        out.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun sendsTheMessageThenClosesOrShowsTheError() {
        val server = TestSupport.setUp()
        val activity = start()
        // The padding around the message shows that it is trimmed before sending.
        activity.post("  Doors open at 9  ")
        // The overlay is visible straight after the tap, while the request is still in flight.
        assertEquals(View.VISIBLE, overlay(activity))
        TestSupport.waitFor { activity.isFinishing }
        val sent = server.all("notifications").single()
        assertEquals("Doors open at 9", sent.getString("message"))
        assertEquals("u1", sent.getString("user_id"))
        assertEquals("Notification sent", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // With the API pointed at a port where nothing listens, the request fails and the error
        // path runs: a toast, the overlay hidden again, and the activity left open.
        AppConfig.apiUrl = "http://127.0.0.1:1"
        val failing = start()
        failing.post("Hello")
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Could not send the notification" }
        assertEquals(View.GONE, overlay(failing))
        assertFalse(failing.isFinishing)
    }

    @Test
    fun blankMessageOrSignedOutUserSendsNothing() {
        val server = TestSupport.setUp()
        val activity = start()
        // Spaces and a newline count as a blank message.
        activity.post(" \n ")
        assertEquals("Please write a message", ShadowToast.getTextOfLatestToast())
        AppSession.signOut(TestSupport.context, TestSupport.level)
        activity.post("Hello")
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast())
        // With no user signed in, the camera does not open the sheet, and none of these attempts
        // leaves a notification on the server.
        activity.findViewById<View>(R.id.camera).performClick()
        assertFalse(activity.getBottomSheet()!!.isSheetShowing())
        assertEquals(View.GONE, overlay(activity))
        assertTrue(server.all("notifications").isEmpty())
    }

    @Test
    fun attachesAPickedOrTakenImageCroppedSquare() {
        val server = TestSupport.setUp()
        // Granting both permissions up front lets the permission check pass without a prompt.
        shadowOf(TestSupport.context as Application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val activity = start()
        val capture = pick(activity, "Take photo")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The test acts as the camera: it writes an image to the path the activity chose in
        // EXTRA_OUTPUT, then returns RESULT_OK with no data.
        image(File(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        val crop = cropRequest(activity)
        // The real uCrop activity runs on the request, and its result code and intent are handed
        // back to the screen.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get()
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        activity.post("With a photo")
        TestSupport.waitFor { activity.isFinishing }
        val bytes = Base64.decode(server.all("notifications").single().getString("image"), Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The 40 by 20 capture is sent as 20 by 20, so the crop is square at the shorter side.
        assertEquals(listOf(20, 20), listOf(sent.width, sent.height))

        val recreated = starting()
        image(File(pick(recreated.get(), "Take photo").getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        // The recreated instance is given only a result under request code 1000 with no data, and
        // it must still start the crop from the earlier capture.
        shadowOf(recreated.recreate().get()).callOnActivityResult(1000, Activity.RESULT_OK, null)
        cropRequest(recreated.get())

        val gallery = start()
        val chooser = pick(gallery, "From gallery")
        // The gallery request is wrapped in a chooser with ACTION_GET_CONTENT inside.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image(File(gallery.cacheDir, "picked.png")))))
        // A crop error shows a toast and finishes the screen.
        shadowOf(gallery).receiveResult(cropRequest(gallery), UCrop.RESULT_ERROR, Intent())
        assertEquals("Could not crop the image", ShadowToast.getTextOfLatestToast())
        assertTrue(gallery.isFinishing)

        val cancelled = start()
        // Cancelling the gallery pick also finishes the screen, without sending anything.
        shadowOf(cancelled).receiveResult(pick(cancelled, "From gallery"), Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
    }
}
