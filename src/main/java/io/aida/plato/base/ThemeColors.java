/*
 * Theme colour set read from a JSON object. Each colour key is read as a string with "#000000"
 * passed as its default, while the background image URL is read with no default. Values are stored
 * as given and are not parsed or validated here; the getters return them unchanged. The raw JSON
 * text is also handed to ModelBase.
 */
package io.aida.plato.base;

import io.aida.plato.models.ModelBase;
import io.aida.plato.utils.json.JsonParser;

import org.json.JSONObject;

public final class ThemeColors extends ModelBase {

    private final String secondary;

    private final String background1;

    private final String background2;

    private final String primary;

    private final String card;

    private final String textPrimary;

    private final String textSecondary;

    private final String textBackground;

    private final String textCard;

    private final String backgroundImageUrl;

    private final String primaryDark;

    private final String tab;

    private final String textTab;

    /**
     * Snake_case JSON keys map to camelCase fields; for example, "text_primary" feeds textPrimary
     * and "primary_dark" feeds primaryDark.
     */
    public ThemeColors(JSONObject json) {
        super(json.toString());

        // For example, with {"primary":"#3366FF"} only primary comes from the JSON, and the
        // remaining colour keys take the "#000000" default.
        this.primary = JsonParser.INSTANCE.getStringOrDefault(json, "primary", "#000000");
        this.primaryDark = JsonParser.INSTANCE.getStringOrDefault(json, "primary_dark", "#000000");
        this.secondary = JsonParser.INSTANCE.getStringOrDefault(json, "secondary", "#000000");
        this.tab = JsonParser.INSTANCE.getStringOrDefault(json, "tab", "#000000");
        this.background1 = JsonParser.INSTANCE.getStringOrDefault(json, "background1", "#000000");
        this.background2 = JsonParser.INSTANCE.getStringOrDefault(json, "background2", "#000000");
        this.card = JsonParser.INSTANCE.getStringOrDefault(json, "card", "#000000");
        this.textPrimary = JsonParser.INSTANCE.getStringOrDefault(json, "text_primary", "#000000");
        this.textSecondary = JsonParser.INSTANCE.getStringOrDefault(json, "text_secondary", "#000000");
        this.textBackground = JsonParser.INSTANCE.getStringOrDefault(json, "text_background", "#000000");
        this.textCard = JsonParser.INSTANCE.getStringOrDefault(json, "text_card", "#000000");
        this.textTab = JsonParser.INSTANCE.getStringOrDefault(json, "text_tab", "#000000");
        // This is the only field read without a default, so its value for a missing key depends on
        // JsonParser.getString.
        this.backgroundImageUrl = JsonParser.INSTANCE.getString(json, "background_image_url");
    }

    /**
     * Colours come back as the stored strings, for example "#000000", not as parsed colour ints.
     */
    public final String getBackground1() {
        return background1;
    }

    public final String getBackground2() {
        return background2;
    }

    public final String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public final String getCard() {
        return card;
    }

    public final String getPrimary() {
        return primary;
    }

    public final String getPrimaryDark() {
        return primaryDark;
    }

    public final String getSecondary() {
        return secondary;
    }

    public final String getTab() {
        return tab;
    }

    public final String getTextBackground() {
        return textBackground;
    }

    public final String getTextCard() {
        return textCard;
    }

    public final String getTextPrimary() {
        return textPrimary;
    }

    public final String getTextSecondary() {
        return textSecondary;
    }

    public final String getTextTab() {
        return textTab;
    }

}
