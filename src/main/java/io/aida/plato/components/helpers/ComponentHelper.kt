package io.aida.plato.components.helpers

import android.app.Activity

/** Shared view components of a screen; the session screen makes one and uses none yet. */
class ComponentHelper(activity: Activity?)
