/*
 * Holds the content type name that getType returns.
 */
package io.aida.plato.models

/** CONTENT names a content item's comments and likes. */
object PostTypes {
    const val CONTENT = "content"
    fun getType() = CONTENT
}
