/*
 * Null-aware string checks: empty means null or no characters, and blank also covers whitespace
 * only, so " " is not empty yet not present either.
 */
package io.aida.plato.utils

object StringUtils {
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value == null || value.isEmpty()

    @JvmStatic
    fun isNotEmpty(value: String?): Boolean = !isEmpty(value)

    @JvmStatic
    fun isPresent(value: String?): Boolean = !isBlank(value)

    @JvmStatic
    fun isBlank(value: String?): Boolean = value == null || value.isBlank()
}
