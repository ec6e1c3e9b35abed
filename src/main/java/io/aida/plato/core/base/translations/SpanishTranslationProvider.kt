package io.aida.plato.core.base.translations

class SpanishTranslationProvider : TranslationProvider {
    override fun translate(key: String): String? = texts[key]

    private val texts = mapOf(
        "global.labels.about" to "Acerca de",
    )
}
