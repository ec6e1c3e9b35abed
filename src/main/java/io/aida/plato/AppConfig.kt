/*
 * Holds the server addresses and the local-translation switch as mutable statics. Each is read
 * from a JVM system property when the companion first loads, and callers may replace it at run
 * time.
 */
package io.aida.plato

/** App-wide settings: the server's addresses (loopback unless set) and local translation. */
class AppConfig {
    companion object {
        @JvmStatic
        var apiUrl: String = System.getProperty("plato.api", "http://127.0.0.1:8080")

        @JvmStatic
        var socketUrl: String = System.getProperty("plato.socket", "ws://127.0.0.1:8081/cable")

        @JvmStatic
        var localTranslationEnabled: Boolean = System.getProperty("plato.localTranslation", "true").toBoolean()

        fun isLocalTranslationEnabled() = localTranslationEnabled
    }
}
