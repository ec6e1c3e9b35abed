/*
 * Resolves a text key to a display string by trying up to three sources in turn. First comes a
 * built-in translation provider chosen by the current language, but only when local translation is
 * enabled in AppConfig. Next come per-level overrides taken from the level's feature provider, and
 * last the app's Android string resources. The first non-null hit wins, and a key found nowhere
 * yields an empty string rather than null. Overrides are fetched once in the constructor and can
 * be fetched again by calling loadOverrides.
 */
package io.aida.plato.base;

import android.content.Context;
import android.content.res.Resources;

import io.aida.plato.AppConfig;
import io.aida.plato.LanguageManager;
import io.aida.plato.Level;
import io.aida.plato.core.base.translations.DefaultTranslationProvider;
import io.aida.plato.core.base.translations.FrenchTranslationProvider;
import io.aida.plato.core.base.translations.GermanTranslationProvider;
import io.aida.plato.core.base.translations.SpanishTranslationProvider;
import io.aida.plato.core.base.translations.TranslationProvider;
import io.aida.plato.data.FeatureProvider;

public final class LocalizedStrings {
    private final Context context;

    private final Level level;

    private TranslationProvider defaultProvider = new DefaultTranslationProvider();

    private TranslationProvider germanProvider = new GermanTranslationProvider();

    private TranslationProvider frenchProvider = new FrenchTranslationProvider();

    private TranslationProvider spanishProvider = new SpanishTranslationProvider();

    /**
     * Stays null until a feature provider reports itself available; translate skips this source
     * while it is null.
     */
    private JsonStrings overrides;
    
    // Unknown languages fall back to the default provider.
    private TranslationProvider pickProvider(String language) {
        switch (language) {
            case "de":
                return germanProvider;
            case "fr":
                return frenchProvider;
            case "es" :
                return spanishProvider;
            default:
                return defaultProvider;
        }
    }

    public LocalizedStrings(Context context, Level level) {
        this.context = context;
        this.level = level;

        loadOverrides();
    }

    public final String translate(String key) {

        if (AppConfig.Companion.isLocalTranslationEnabled()) {
            // The language is looked up on every call rather than cached in a field.
            String language = LanguageManager.INSTANCE.getLanguage(context, level);
            String translation = pickProvider(language).translate(key);
            if (translation != null) {
                return translation;
            }
        }

        if (overrides != null) {
            String translation = overrides.getString(key);
            if (translation != null) {
                return translation;
            }
        }

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // getIdentifier returns 0 when this package has no string resource with that name. For
        // example, key "welcome" with no R.string.welcome gives 0, and the method returns an empty
        // string.
        int resId = resources.getIdentifier(key, "string", packageName);
    
        if (resId != 0) {
            String resourceText = resources.getString(resId);
            return resourceText;
        } else {
            return "";
        }
    }

    public final String get(String key) {
        return translate(key);
    }

    public final String text(String key) {
        return translate(key);
    }

    public final void loadOverrides() {
        FeatureProvider organisationProvider = level.getFeatureProvider(context);
        // When the provider is unavailable, any overrides loaded earlier are kept, not cleared.
        if (organisationProvider.isAvailable()) {
            overrides = organisationProvider.getFeature().getStrings();
        }
    }
}
