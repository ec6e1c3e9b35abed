package io.aida.plato.activities.workforce

import io.aida.plato.base.BaseFragment

/**
 * The new job screen's name for the signed-in session. Kept out of BaseFragment, where a member
 * session() would clash with SessionFragment's own `session` property (`::session.isInitialized`).
 */
fun BaseFragment.session() = appSession()
