/*
 * The find and save contract a device store fulfils, keyed by a nullable id.
 */
package io.aida.plato.store.core

/** Records kept on the device, found by id. */
interface AnswerRepository<T> {
    fun find(id: String?): T?
    fun save(item: T)
}
