package io.aida.plato.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.aida.plato.Level;
import io.aida.plato.models.Feature;

import org.json.JSONObject;

import java.util.List;

/**
 * Colours the screens from the organisation's ThemeColors. Screens call the same few stylings under
 * several names; each name hands on to one of them.
 */
public class ThemeHelper {
    private final ThemeColors colors;

    public ThemeHelper(Context context, Level level) {
        Feature organisation = level.getFeatureProvider(context).getFeature();
        colors = organisation != null ? organisation.getTheme() : new ThemeColors(new JSONObject());
    }

    public ThemeColors getColors() {
        return colors;
    }

    public int parseColor(String color) {
        return Color.parseColor(color);
    }

    public int getPrimaryColor() {
        return parseColor(colors.getPrimary());
    }

    public int getPrimaryDarkColor() {
        return parseColor(colors.getPrimaryDark());
    }

    public int getAccentColor() {
        return parseColor(colors.getSecondary());
    }

    public int getBackgroundColor() {
        return parseColor(colors.getBackground1());
    }

    public int getCardColor() {
        return parseColor(colors.getCard());
    }

    public int getTextColor() {
        return parseColor(colors.getTextBackground());
    }

    public int getTextOnCardColor() {
        return parseColor(colors.getTextCard());
    }

    public int getTextOnPrimaryColor() {
        return parseColor(colors.getTextPrimary());
    }

    public int getSecondaryTextColor() {
        return parseColor(colors.getTextSecondary());
    }

    public int getTabColor() {
        return parseColor(colors.getTab());
    }

    public int getTabTextColor() {
        return parseColor(colors.getTextTab());
    }

    public int whiteColor() {
        return Color.WHITE;
    }

    /** Buttons in the primary colour with their text in the colour for text on primary. */
    public void themeButtons(List<? extends TextView> buttons) {
        for (TextView button : buttons) {
            button.setBackgroundColor(getPrimaryColor());
            button.setTextColor(getTextOnPrimaryColor());
        }
    }

    /** A card: its background in the card colour, texts in the text-on-card colour, titles bold. */
    public void themeViews(View container, List<? extends TextView> texts, List<? extends TextView> titles) {
        container.setBackgroundColor(getCardColor());
        for (TextView text : texts) {
            text.setTextColor(getTextOnCardColor());
        }
        for (TextView title : titles) {
            title.setTextColor(getTextOnCardColor());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        }
    }

    /** The screen's root in the background colour. */
    public void themeBackground(View view) {
        view.setBackgroundColor(getBackgroundColor());
    }
}
