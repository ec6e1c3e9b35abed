/*
 * Runs an action and logs any Exception as a warning instead of throwing; Errors still propagate.
 */
package io.aida.plato.utils

import android.util.Log

/** Runs an action; a failure in it is logged, not thrown. */
object SafeExecutor {
    @JvmStatic
    fun run(action: ActionCallback) {
        try {
            action.execute()
        } catch (e: Exception) {
            Log.w("SafeExecutor", e)
        }
    }
}
