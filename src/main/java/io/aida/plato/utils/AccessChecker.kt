/*
 * Every method decides with hasAccess, which needs a non-null context and a signed-in user for the
 * level. The one-action checkAccess runs the action or shows the translated login.alert.message
 * warning, and check, requireAccess and runWithAccess are other names for it. checkRegistered and
 * the two-callback checkAccess pick allowed or denied instead, while checkAccessSilently either
 * runs the action or does nothing.
 */
package io.aida.plato.utils

import android.content.Context
import io.aida.plato.AppSession
import io.aida.plato.Level
import io.aida.plato.base.LocalizedStrings

/**
 * Access to a level's signed-in actions: the action runs when a user is signed in; otherwise the user
 * is told to sign in (silently: nothing happens).
 */
object AccessChecker {
    /**
     * A null context counts as no access.
     */
    @JvmStatic
    fun hasAccess(context: Context?, level: Level): Boolean = context != null && AppSession.isLoggedIn(context, level)

    @JvmStatic
    fun checkAccess(context: Context?, level: Level, action: ActionCallback) {
        if (hasAccess(context, level)) {
            action.execute()
        } else if (context != null) {
            // With a null context there is neither the action nor a warning.
            ToastUtil.showWarning(context, LocalizedStrings(context, level).translate("login.alert.message"))
        }
    }

    @JvmStatic
    fun check(context: Context?, level: Level, action: ActionCallback) = checkAccess(context, level, action)

    @JvmStatic
    fun requireAccess(context: Context?, level: Level, action: ActionCallback) = checkAccess(context, level, action)

    @JvmStatic
    fun runWithAccess(context: Context?, level: Level, action: ActionCallback) = checkAccess(context, level, action)

    /** Runs allowed when a user is signed in, else denied. */
    @JvmStatic
    fun checkRegistered(context: Context?, level: Level, allowed: ActionCallback, denied: ActionCallback) =
        if (hasAccess(context, level)) allowed.execute() else denied.execute()

    /**
     * Overloads the one-action checkAccess by the number of callbacks; both callbacks are
     * required.
     */
    @JvmStatic
    fun checkAccess(context: Context?, level: Level, allowed: ActionCallback, denied: ActionCallback) =
        checkRegistered(context, level, allowed, denied)

    @JvmStatic
    fun checkAccessSilently(context: Context?, level: Level, action: ActionCallback) {
        if (hasAccess(context, level)) action.execute()
    }
}
