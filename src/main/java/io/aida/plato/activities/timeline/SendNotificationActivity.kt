/*
 * Lets a logged-in user write a text notification, optionally with a square-cropped image, and
 * send it through NotificationPresenter. The camera button first passes AccessChecker, then opens
 * a bottom sheet offering gallery or camera, and each choice asks for a runtime permission before
 * starting an activity for a result. onActivityResult turns that result into a file path in
 * imagePath, sets hasImage and calls updateImagePreview, which starts UCrop on that file; the crop
 * result comes back through onActivityResult and fills cropImageView. The post button trims the
 * text, rejects an empty message and sends the text, plus the image file when hasImage is set.
 * tempFile carries the target file from the launch step to the result step, and survives
 * recreation through the saved instance state.
 */
package io.aida.plato.activities.timeline

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.commons.MenuSheetView
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.single.BasePermissionListener
import com.yalantis.ucrop.UCrop

import io.aida.plato.AppSession
import io.aida.plato.activities.navigation.BaseActivity
import io.aida.plato.data.DataCallback
import io.aida.plato.data.NotificationPresenter
import io.aida.plato.utils.ActionCallback
import io.aida.plato.utils.AccessChecker
import io.aida.plato.utils.FileUtils
import io.aida.plato.utils.ImageUtils
import io.aida.plato.utils.IntentBuilder
import io.aida.plato.utils.ToastUtil
import io.aida.plato.app.R

import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.UUID

/**
 * Its lateinit views must be assigned in bindViews before populateViews or setupListeners read
 * them, or those reads throw.
 */
class SendNotificationActivity : BaseActivity() {

    private lateinit var cropImageView : ImageView
    private lateinit var cameraButton : ImageView
    private lateinit var overlayView : View
    private lateinit var containerView : View
    private lateinit var imageContainer : View
    private lateinit var postButton : Button
    private lateinit var messageView  : TextView
    /**
     * Tinted camera icon built in onCreate and set on cameraButton in populateViews.
     */
    private var previewBitmap : Bitmap? = null
    /**
     * Set only right after imagePath is assigned from a camera or gallery result; it decides
     * whether a crop starts and whether a file is sent.
     */
    private var hasImage : Boolean = false
    /**
     * File the current pick writes into; cleared once its result has been handled.
     */
    private var tempFile: File? = null
    /**
     * Absolute path of the picked image, which is also the crop destination, so the cropped output
     * replaces the picked file.
     */
    private var imagePath : String? = null
    private lateinit var presenter : NotificationPresenter

    @Throws(IOException::class)
    private fun createImageFile(parentStorage: File): File {
        val image = File(parentStorage, UUID.randomUUID().toString() + ".png")
        image.parentFile.mkdirs()
        image.createNewFile()
        return image
    }

    override fun getLayoutResId(): Int {
        return R.layout.timeline_post_message
    }

    override fun bindViews() {
        messageView = findViewById(R.id.message)
        cropImageView  = findViewById(R.id.cropImageView)
        cameraButton = findViewById(R.id.camera)
        messageView = findViewById(R.id.message)
        overlayView = findViewById(R.id.overlay)
        containerView = findViewById(R.id.container)
        imageContainer = findViewById(R.id.image_container)

        // Registering the sheet here is what lets getBottomSheet return it in
        // showImageSourceSheet.
        setBottomSheet(findViewById<View>(R.id.bottomsheet) as BottomSheetLayout)

        postButton = findViewById(R.id.post)

    }

    override fun populateViews() {
        getAppTheme().styleTexts(Arrays.asList(messageView))
        getAppTheme().styleButtons(Arrays.asList(postButton))
        getAppTheme().styleContainer(containerView)

        // Uses the theme background at 30 percent alpha behind the image.
        imageContainer.setBackgroundColor(ImageUtils.withAlpha(getAppTheme().getBackgroundColor(),0.3f))

        cameraButton.setImageBitmap(previewBitmap)
        messageView.hint = getLocalizer().translate("post.message.hint")
        postButton.text = getLocalizer().translate("post.labels.post")

        postButton.isEnabled = true

    }

    /**
     * Does nothing unless hasImage is set. A null path or a missing file shows an error and closes
     * the screen, and the return leaves the whole method, so no crop starts.
     */
    private fun updateImagePreview() {
        if(hasImage) {
            imageContainer.visibility = View.VISIBLE
            cropImageView.visibility = View.VISIBLE
            cameraButton.visibility = View.GONE

            imagePath?.let {
                val file = File(it)

                if(!file.exists()){
                    ToastUtil.showError(this, getLocalizer().translate("post.message.image_not_found"))
                    closeScreen()
                    return
                }

            } ?: run {
                ToastUtil.showError(this, getLocalizer().translate("post.message.image_not_found"))
                closeScreen()
                return
            }

            val uCropOptions = UCrop.Options()
            uCropOptions.setToolbarColor(getAppTheme().getPrimaryColor())
            uCropOptions.setStatusBarColor(getAppTheme().getPrimaryDarkColor())
            uCropOptions.setActiveControlsWidgetColor(getAppTheme().getAccentColor())
            uCropOptions.setToolbarWidgetColor(getAppTheme().getPrimaryTextColor())

            // Source and destination are the same file, so the post step later reads the cropped
            // image from imagePath.
            val destinationFileName = imagePath!!
            val uri = Uri.fromFile(File(destinationFileName))
            val sourceUri = Uri.fromFile(File(imagePath!!))

            val uCrop = UCrop.of(sourceUri, uri)
            // A 1:1 ratio forces a square crop.
            uCrop.withAspectRatio(1f, 1f)
            uCrop.withOptions(uCropOptions)
            // The result returns to onActivityResult under UCrop.REQUEST_CROP.
            uCrop.start(this)
        }
    }

    override fun setupListeners() {
        cropImageView.visibility = View.INVISIBLE
        imageContainer.visibility = View.GONE
        imageContainer.visibility = View.VISIBLE
        // hasImage is not restored from saved state, so here it is still false and this call
        // changes nothing.
        updateImagePreview()
        cameraButton.setOnClickListener { AccessChecker.checkAccess(this, getFeature(), object: ActionCallback {
            override fun onAllowed() { showImageSourceSheet() }
        })}

        postButton.setOnClickListener {
            // The login check comes before validation, so a logged-out user gets the login error
            // even when the message is empty.
            if(AppSession.isLoggedIn(this,getFeature())) {
                // Strips leading and trailing characters up to space, so "  hi\n" becomes "hi" and
                // a whitespace-only message counts as empty.
                val message = messageView.text.toString().trim { it <= ' ' }

                if(message.isEmpty()) {
                    ToastUtil.showWarning(this, getLocalizer().translate("notification.message.validation"))
                    onErrorShown()
                    return@setOnClickListener
                }

                // The overlay stays up during the send and is hidden again only on failure,
                // because success closes the screen.
                overlayView.visibility = View.VISIBLE

                // hasImage is only set right after imagePath is assigned, so the path is non-null
                // here.
                val imageFile : File? = if(hasImage) File(imagePath!!) else null

                presenter.sendNotification(message, imageFile, object: DataCallback<Boolean> {
                    override fun onSuccess(data: Boolean) {
                        ToastUtil.showSuccess(this@SendNotificationActivity, getLocalizer().translate("notification.message.success"))
                        // RESULT_OK tells the calling screen that a notification went out.
                        setResult(Activity.RESULT_OK)
                        closeScreen()
                    }

                    override fun onFailure(errors: List<String?>) {
                        overlayView.visibility = View.GONE
                        ToastUtil.showError(this@SendNotificationActivity, getLocalizer().translate("notification.message.error"))
                        onErrorShown()
                    }
                })
            } else {
                ToastUtil.showError(this, getLocalizer().translate("login.alert.message"))
                onErrorShown()
            }
        }
    }

    private fun showImageSourceSheet() {
        val sheet = MenuSheetView(this, MenuSheetView.MenuType.LIST, getLocalizer().translate("timeline.labels.upload_photo"), object : MenuSheetView.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (getBottomSheet()!!.isSheetShowing()) {
                    getBottomSheet()!!.dismissSheet()
                }
                // Request codes 1001 (gallery) and 1000 (camera) must match the branches in
                // onActivityResult.
                if (item.itemId == R.id.from_gallery) {
                    Dexter.withActivity(this@SendNotificationActivity)
                            .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            .withListener(object : BasePermissionListener() {
                                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                    val intent = Intent()
                                    intent.type = "image/*"
                                    intent.action = Intent.ACTION_GET_CONTENT
                                    // A chooser over ACTION_GET_CONTENT restricted to image types.
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1001)
                                }
                            }).check()
                } else if (item.itemId == R.id.take_photo) {
                    Dexter.withActivity(this@SendNotificationActivity)
                            .withPermission(Manifest.permission.CAMERA)
                            .withListener(object : BasePermissionListener() {
                                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                    launchCamera()
                                }
                            }).check()
                }
                return true
            }
        })
        // The menu is inflated first, so findItem can find both items and replace their titles
        // with localized ones.
        sheet.inflateMenu(R.menu.pick_image)

        val menu = sheet.menu
        val fromGallery = menu.findItem(R.id.from_gallery)
        val takePhoto = menu.findItem(R.id.take_photo)
        fromGallery.title = getLocalizer().translate("timeline.labels.from_gallery")
        takePhoto.title = getLocalizer().translate("timeline.labels.take_photo")

        getBottomSheet()!!.showWithSheetView(sheet)

    }

    /**
     * Creates the target file before the capture, so the camera writes to a known path passed as
     * EXTRA_OUTPUT; if creation fails, no camera is launched.
     */
    private fun launchCamera() {
        try {
            val imageDirectory = FileUtils.getImageDirectory(this, getFeature())
            tempFile = createImageFile(imageDirectory!!)
        } catch (ex: IOException) {
            ToastUtil.showError(this, getLocalizer().translate("global.message.image_setting_failure"))
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val intentBuilder = IntentBuilder(takePictureIntent)
        intentBuilder.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
        intentBuilder.build()
        startActivityForResult(takePictureIntent, 1000)
    }

    /**
     * Writes the bitmap to a new PNG in the cache directory and points tempFile at it. The bitmap
     * comes back unchanged; callers read tempFile afterwards. createTempFile can throw
     * IOException, which the gallery branch catches.
     */
    private fun saveBitmapToTemp(bitmap: Bitmap): Bitmap {
        val cacheDir = this@SendNotificationActivity.cacheDir
        val tempFile = File.createTempFile(UUID.randomUUID().toString(), ".png", cacheDir)
        FileUtils.saveBitmap(bitmap, tempFile)
        this.tempFile = File(tempFile.path)
        return bitmap
    }

    /**
     * The crop check and the camera and gallery checks are separate ifs, so each result passes
     * through both. A RESULT_CANCELED from any request closes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri = UCrop.getOutput(intent!!)
            cropImageView.setImageURI(resultUri)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            ToastUtil.showError(this, getLocalizer().translate("post.message.crop_image_failed"))
            closeScreen()
        } else if(resultCode == Activity.RESULT_CANCELED) {
            closeScreen()
        }

        //camera
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // tempFile was set by launchCamera, or restored in onCreate if the screen was
                // recreated during the capture.
                imagePath = tempFile!!.absolutePath
                hasImage = true
                updateImagePreview()
            } else {
                // Removes the empty or partial file when the capture did not succeed.
                tempFile?.delete()
            }
            // Cleared so onSaveInstanceState no longer stores a finished capture.
            tempFile = null
        }
        //select photo from gallery
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                val uri = intent.data
                try {
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                    // Its side effect sets tempFile, which the next line reads.
                    saveBitmapToTemp(bitmap)
                    imagePath = tempFile!!.absolutePath
                    hasImage = true
                    updateImagePreview()
                    // Cleared after its path has been copied into imagePath.
                    tempFile = null
                } catch (e: IOException) {
                    ToastUtil.showError(this, getLocalizer().translate("global.message.image_setting_failure"))
                    e.printStackTrace()
                }
            } else {
                // Reached when the picker was cancelled or returned no data.
                ToastUtil.showError(this, getLocalizer().translate("global.message.image_setting_failure"))
            }
        }
    }

    /**
     * A fixed English title, unlike the localized labels elsewhere.
     */
    override fun getToolbarTitle(): String {
        return "Send Notification"
    }

    /**
     * Nothing to refresh; this screen loads no data.
     */
    override fun onDataLoaded() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the activity and its feature; the post button uses it to send.
        presenter = NotificationPresenter(this, getFeature())
        previewBitmap = ImageUtils.getTintedBitmap(this, R.drawable.camera, getAppTheme().getIconColor())
        // Restores the pending camera file stored by onSaveInstanceState, so a result arriving
        // after recreation can still find its file.
        tempFile = savedInstanceState?.getString("temp_file")?.let { File(it) }
        // presenter, previewBitmap and tempFile are all assigned before initialize() runs.
        initialize()
    }

    // The camera writes into tempFile; it is kept so a screen recreated meanwhile still finds it.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tempFile?.let { outState.putString("temp_file", it.path) }
    }

}
