/*
 * Base activity that rebuilds its level context from a JSON string passed in the launching intent.
 * From that level it derives the organisation feature, the theme helper and the localized strings.
 * Subclasses supply the ScreenHooks: bindViews and then initData run once in onPostCreate, after
 * onCreate has set up this state, and refresh runs on every resume.
 */
package io.aida.plato.base;

import android.graphics.Typeface;
import android.os.Bundle;

import io.aida.plato.Level;
import io.aida.plato.activities.navigation.BaseActivity;
import io.aida.plato.models.Feature;
import io.aida.plato.utils.Fonts;
import io.aida.plato.utils.json.JsonParser;

public abstract class OrganisationActivity extends BaseActivity implements ScreenHooks {
    protected Feature organisation;

    public OrganisationActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Expects a "level" extra holding JSON. The app context must be set here before the
        // feature, theme and strings lines below, because each of them reads getAppContext().
        setAppContext(Level.FACTORY.create(JsonParser.INSTANCE.parse(extras.getString("level"))));

        organisation = getAppContext().getFeatureProvider(this).getFeature();

        setThemeHelper(new ThemeHelper(this, getAppContext()));

        setStrings(new LocalizedStrings(this, this.getAppContext()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bindViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public final Typeface getBoldTypeface() {
        return Fonts.robotoBold(this);
    }

    protected final Feature getOrganisation() {
        return organisation;
    }

    public final Typeface getRegularTypeface() {
        return Fonts.robotoRegular(this);
    }

    protected final void setOrganisation(Feature organisation) {
        this.organisation = organisation;
    }

    public final Typeface getThinTypeface() {
        return Fonts.robotoThin(this);
    }
}
