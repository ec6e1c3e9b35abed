/*
 * Device folders per organisation and feature, and saving bitmaps as PNG.
 */
package io.aida.plato.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import io.aida.plato.Level
import java.io.File
import java.io.FileOutputStream

/** Where a level keeps its images on the device, and saving a bitmap there. */
object FileUtils {
    /**
     * Uses the app's external pictures folder, or internal files when that is unavailable; unlike
     * getFeatureDirectory, this does not create the folder.
     */
    @JvmStatic
    fun getImageDirectory(context: Context, level: Level): File? =
        File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, level.organisationId)

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File) {
        // PNG ignores the quality value; use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Where a feature keeps its downloaded files (a survey's audio) on the device. */
    @JvmStatic
    fun getFeatureDirectory(context: Context?, level: Level, featureId: String?): File =
        File(context!!.filesDir, level.organisationId + "/" + featureId).apply { mkdirs() }
}
