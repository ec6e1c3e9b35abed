/*
 * Shows long toasts; a null context shows nothing, and the error, warning and success variants
 * look exactly like show.
 */
package io.aida.plato.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {
    @JvmStatic
    fun show(context: Context?, message: String?) {
        if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showError(context: Context?, message: String?) = show(context, message)

    @JvmStatic
    fun showWarning(context: Context?, message: String?) = show(context, message)

    @JvmStatic
    fun showSuccess(context: Context?, message: String?) = show(context, message)
}
