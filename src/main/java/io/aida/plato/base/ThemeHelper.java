/*
 * Turns the organisation's theme, a set of colour strings from its Feature, into Android colour
 * ints and paints views with them. Every colour getter parses its string through parseColor on
 * each call; nothing is cached. The painting is done by a few stylings: themeButtons for buttons,
 * themeViews for cards, themeBackground for screen roots, stylePrimaryBar for primary bars and
 * applyContrastTextColor for text on any colour. The many per-screen names further down only hand
 * on to these or to the colour getters, so changing one of the base methods changes every screen
 * that calls its aliases.
 */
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
    /**
     * Fixed for the helper's lifetime, so a theme that changes later only shows in a helper built
     * afterwards.
     */
    private final ThemeColors colors;

    public ThemeHelper(Context context, Level level) {
        Feature organisation = level.getFeatureProvider(context).getFeature();
        // Without an organisation feature the theme is built from an empty JSON object, so the
        // getters then return whatever ThemeColors gives for missing keys.
        colors = organisation != null ? organisation.getTheme() : new ThemeColors(new JSONObject());
    }

    public ThemeColors getColors() {
        return colors;
    }

    public int parseColor(String color) {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException for a string it cannot read, so a bad theme value fails at the
        // first getter that reads it, not in the constructor.
        return Color.parseColor(color);
    }

    public int getPrimaryColor() {
        return parseColor(colors.getPrimary());
    }

    public int getPrimaryDarkColor() {
        return parseColor(colors.getPrimaryDark());
    }

    public int getAccentColor() {
        // The accent is the theme's secondary entry; the tab indicator, progress, badge and live
        // badge aliases all end here.
        return parseColor(colors.getSecondary());
    }

    public int getBackgroundColor() {
        return parseColor(colors.getBackground1());
    }

    public int getCardColor() {
        return parseColor(colors.getCard());
    }

    public int getTextColor() {
        // Text on the plain screen background, from the textBackground entry; icons use it too,
        // through getIconColor and iconColor.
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
        // Taking TextView lets both Button and plain TextView rows be passed; an empty list
        // changes nothing.
        for (TextView button : buttons) {
            button.setBackgroundColor(getPrimaryColor());
            button.setTextColor(getTextOnPrimaryColor());
        }
    }

    /** A card: its background in the card colour, texts in the text-on-card colour, titles bold. */
    public void themeViews(View container, List<? extends TextView> texts, List<? extends TextView> titles) {
        // Titles get the same colour as the texts; only the bold style sets them apart.
        container.setBackgroundColor(getCardColor());
        for (TextView text : texts) {
            text.setTextColor(getTextOnCardColor());
        }
        for (TextView title : titles) {
            title.setTextColor(getTextOnCardColor());
            // Passing the current typeface keeps its family and adds bold; a null typeface falls
            // back to the default family with bold.
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        }
    }

    /** The screen's root in the background colour. */
    public void themeBackground(View view) {
        view.setBackgroundColor(getBackgroundColor());
    }

    // Posts, comments and timeline screens' names for the stylings above.
    public int getPrimary() {
        return getPrimaryColor();
    }

    public int primaryColor() {
        return getPrimaryColor();
    }

    public int getToolbarColor() {
        return getPrimaryColor();
    }

    public int getAccent() {
        return getAccentColor();
    }

    public int getTabIndicatorColor() {
        return getAccentColor();
    }

    public int getProgressBarColor() {
        return getAccentColor();
    }

    public void applyBackground(View view) {
        themeBackground(view);
    }

    public void applyPrimary(View view) {
        // Same as applyBackground: the view gets the background colour through themeBackground.
        themeBackground(view);
    }

    public void applyEditContainer(View container) {
        // With empty lists themeViews only paints the container in the card colour; applyAccent,
        // styleContainer(View), applyCardTheme(View), styleOverlay, styleCard(View) and
        // applyCard(View) do the same.
        themeViews(container, List.of(), List.of());
    }

    public void applyAccent(View container) {
        themeViews(container, List.of(), List.of());
    }

    /** Texts on a card in the text-on-card colour. */
    public void applyTextColors(List<? extends TextView> texts) {
        for (TextView text : texts) {
            text.setTextColor(getTextOnCardColor());
        }
    }

    public void applyTextViews(List<? extends TextView> texts) {
        applyTextColors(texts);
    }

    public void applyCard(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    public void styleContainer(View container, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(container, texts, titles);
    }

    public void styleButtons(List<? extends TextView> buttons) {
        themeButtons(buttons);
    }

    // Send notification and new job screens' names for the stylings above.
    public int getPrimaryTextColor() {
        return getTextOnPrimaryColor();
    }

    public int getIconColor() {
        return getTextColor();
    }

    public int accentColor() {
        return getAccentColor();
    }

    public int textColor() {
        // Unlike getTextColor, this is the text-on-card colour.
        return getTextOnCardColor();
    }

    public void styleTexts(List<? extends TextView> texts) {
        applyTextColors(texts);
    }

    public void applyInputTheme(List<? extends TextView> inputs) {
        applyTextColors(inputs);
    }

    public void applyLabelTheme(List<? extends TextView> labels) {
        applyTextColors(labels);
    }

    public void styleContainer(View container) {
        themeViews(container, List.of(), List.of());
    }

    public void applyCardTheme(View card) {
        themeViews(card, List.of(), List.of());
    }

    public void applyFieldTheme(View field, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(field, texts, titles);
    }

    public void applyButtonTheme(List<? extends TextView> buttons) {
        themeButtons(buttons);
    }

    // Slides, assessment and survey question screens' names for the stylings above.
    /** Strips and borders set off from the background: the second background colour. */
    public int getHighlightColor() {
        return parseColor(colors.getBackground2());
    }

    public int headerBackgroundColor() {
        return getHighlightColor();
    }

    public int getBorderColor() {
        return getHighlightColor();
    }

    public int iconColor() {
        return getIconColor();
    }

    public int getProgressColor() {
        return getAccentColor();
    }

    public int badgeBackgroundColor() {
        return getAccentColor();
    }

    public int badgeTextColor() {
        return getTextOnPrimaryColor();
    }

    public void applyTo(View view) {
        themeBackground(view);
    }

    public void styleTextViews(View container, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(container, texts, titles);
    }

    public void applyCardTheme(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    public void styleBar(View bar, List<? extends TextView> texts) {
        // The bar is painted like a card, and no title is made bold.
        themeViews(bar, texts, List.of());
    }

    /** Texts and titles in the text colour, leaving the view around them as it is. */
    public void applyTextTheme(View view, List<? extends TextView> texts, List<? extends TextView> titles) {
        // Both lists get the text-on-card colour through applyTextColors; titles are not made bold
        // here, unlike in themeViews, and the view argument is not touched.
        applyTextColors(texts);
        applyTextColors(titles);
    }

    public void styleTexts(View view, List<? extends TextView> texts, List<? extends TextView> titles) {
        applyTextTheme(view, texts, titles);
    }

    public void styleInputs(List<? extends TextView> inputs) {
        applyInputTheme(inputs);
    }

    // Chat screen's names.
    public void styleEditTexts(List<? extends TextView> inputs) {
        applyInputTheme(inputs);
    }

    public void styleScreen(View view) {
        themeBackground(view);
    }

    // Session screen's names.
    public void styleCard(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    public void styleCardView(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    /** A bar in the primary colour, its texts and titles in the colour for text on primary. */
    public void stylePrimaryBar(View bar, List<? extends TextView> texts, List<? extends TextView> titles) {
        // Titles keep their typeface here, unlike in themeViews; styleHeader and styleHeaderView
        // hand on to this method.
        bar.setBackgroundColor(getPrimaryColor());
        for (TextView text : texts) {
            text.setTextColor(getTextOnPrimaryColor());
        }
        for (TextView title : titles) {
            title.setTextColor(getTextOnPrimaryColor());
        }
    }

    /** Toolbars in the given background colour (their icons are tinted by the screen). */
    public void styleToolbars(List<? extends View> toolbars, int background, int foreground, int border) {
        for (View toolbar : toolbars) {
            toolbar.setBackgroundColor(background);
        }
    }

    public int buttonBackgroundColor() {
        // Buttons styled with these two colours look like cards, unlike themeButtons, which uses
        // the primary colour.
        return getCardColor();
    }

    public int buttonTextColor() {
        return getTextOnCardColor();
    }

    public int selectedTextColor() {
        return getTextOnPrimaryColor();
    }

    // Profile and add-contact screens' names for the stylings above.
    public void styleListCard(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    public void styleHeaderCard(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    public void styleProfileCard(View card, List<? extends TextView> texts, List<? extends TextView> titles) {
        themeViews(card, texts, titles);
    }

    public void styleHeader(View header, List<? extends TextView> texts, List<? extends TextView> titles) {
        stylePrimaryBar(header, texts, titles);
    }

    public void styleOverlay(View overlay) {
        themeViews(overlay, List.of(), List.of());
    }

    public void styleRoot(View view) {
        themeBackground(view);
    }

    public int backgroundColor() {
        return getBackgroundColor();
    }

    public int highlightColor() {
        return getHighlightColor();
    }

    public int secondaryColor() {
        // This returns the second background colour, the same as highlightColor, not the accent
        // that getAccentColor reads from the theme's secondary entry.
        return getHighlightColor();
    }

    public int dividerColor() {
        return getHighlightColor();
    }

    public int fabIconColor() {
        return getTextOnPrimaryColor();
    }

    // Agenda, sponsor and exhibitor screens' names for the stylings above.
    public int cardColor() {
        return getCardColor();
    }

    public int badgeColor() {
        return badgeBackgroundColor();
    }

    public int liveBadgeColor() {
        return getAccentColor();
    }

    public int liveBadgeTextColor() {
        return getTextOnPrimaryColor();
    }

    public int titleColor() {
        return getTextOnPrimaryColor();
    }

    public int separatorColor() {
        return dividerColor();
    }

    public int getSeparatorColor() {
        return dividerColor();
    }

    /** A title strip over an image: clear at its top, the dark primary colour at its bottom. */
    public int gradientStartColor() {
        return Color.TRANSPARENT;
    }

    public int gradientEndColor() {
        return getPrimaryDarkColor();
    }

    public void styleCard(View card) {
        themeViews(card, List.of(), List.of());
    }

    public void applyCard(View card) {
        themeViews(card, List.of(), List.of());
    }

    public void applyRootTheme(View view) {
        themeBackground(view);
    }

    public void styleHeaderView(View header, List<? extends TextView> texts, List<? extends TextView> titles) {
        stylePrimaryBar(header, texts, titles);
    }

    /** Texts and titles in black or white, whichever reads better on color. */
    public void applyContrastTextColor(int color, List<? extends TextView> texts, List<? extends TextView> titles) {
        // The weights give perceived brightness from 0 to 1. Example: amber (255, 193, 7) gives
        // (76.2 + 113.3 + 0.8) / 255 ≈ 0.75, so its text is black; indigo (63, 81, 181) gives
        // (18.8 + 47.5 + 20.6) / 255 ≈ 0.34, so its text is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // Exactly 0.5 counts as dark and gets white; the colour's alpha is not considered.
        int text = luminance > 0.5 ? Color.BLACK : Color.WHITE;
        for (TextView view : texts) {
            view.setTextColor(text);
        }
        for (TextView view : titles) {
            view.setTextColor(text);
        }
    }
}
