/*
 * Base for the app's activities. onCreate rebuilds the Level from the "level" extra and derives a
 * theme helper and localized strings from it. Subclasses then call setup, which runs their hook
 * methods in a fixed order. Each object is exposed under several getter names that return the same
 * field, and refresh and reload both end in loadOrRefresh.
 */
package io.aida.plato.activities.navigation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.flipboard.bottomsheet.BottomSheetLayout;

import io.aida.plato.Level;
import io.aida.plato.base.LocalizedStrings;
import io.aida.plato.base.ThemeHelper;
import io.aida.plato.utils.json.JsonParser;

/**
 * One lifecycle for every activity. onCreate reads the level from the "level" extra; the screen
 * calls setup (or initialize) once its own fields are ready, which sets the layout, finds, styles and
 * wires the views and loads the data. Screens name these hooks differently; each name is called.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private Level appContext;
    private ThemeHelper themeHelper;
    private LocalizedStrings strings;
    private BottomSheetLayout bottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without a "level" extra, the level, theme helper and strings all stay null, and their
        // getters return null.
        if (extras != null && extras.getString("level") != null) {
            // Level.FACTORY.create also makes this level AppContext's current one.
            setAppContext(Level.FACTORY.create(JsonParser.parse(extras.getString("level"))));
            // Theme and strings are both built from appContext, so they follow the level set on
            // the line above.
            setThemeHelper(new ThemeHelper(this, appContext));
            setStrings(new LocalizedStrings(this, appContext));
        }
    }

    protected void setup() {
        // The layout is set first so that the hooks after it can find their views.
        setContentView(getLayoutResId());
        // An empty toolbar title leaves the activity's title as it was.
        if (!getToolbarTitle().isEmpty()) {
            setTitle(getToolbarTitle());
        }
        bindViews();
        applyTheme();
        populateViews();
        setupListeners();
        // Views are bound before they are themed and filled, and listeners are attached before
        // data loads.
        loadData();
        // onDataLoaded runs as soon as loadData returns, not when any asynchronous load that
        // loadData starts has finished.
        onDataLoaded();
    }

    protected void initialize() {
        // Another name for setup, for screens that call initialize instead.
        setup();
    }

    protected int getLayoutResId() {
        // By default this delegates to getLayoutId, so a screen may override either one.
        return getLayoutId();
    }

    protected int getLayoutId() {
        return 0;
    }

    public void bindViews() {
    }

    protected void applyTheme() {
    }

    protected void populateViews() {
    }

    protected void setupListeners() {
    }

    protected void loadData() {
    }

    protected void onDataLoaded() {
    }

    public void refresh() {
        // refresh and reload share one body, so a screen overrides loadOrRefresh to handle both.
        loadOrRefresh();
    }

    protected void reload() {
        loadOrRefresh();
    }

    protected void loadOrRefresh() {
    }

    protected String getSubtitle() {
        return "";
    }

    protected String getToolbarTitle() {
        return "";
    }

    protected void closeScreen() {
        // By default, closing the screen just finishes the activity.
        finish();
    }

    /** Called after the screen has shown an error to the user. */
    protected void onErrorShown() {
    }

    // The sheet layout a screen shows its bottom sheets in.
    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    public void setBottomSheet(BottomSheetLayout bottomSheet) {
        this.bottomSheet = bottomSheet;
    }

    // The level, under its names.
    public Level getAppContext() {
        return appContext;
    }

    public Level getLevel() {
        return appContext;
    }

    public Level getApp() {
        return appContext;
    }

    public Level getFeature() {
        return appContext;
    }

    public void setAppContext(Level appContext) {
        this.appContext = appContext;
    }

    // The theme helper, under its names.
    public ThemeHelper getThemeHelper() {
        return themeHelper;
    }

    public ThemeHelper getAppTheme() {
        return themeHelper;
    }

    public void setThemeHelper(ThemeHelper themeHelper) {
        this.themeHelper = themeHelper;
    }

    // The strings, under their names.
    public LocalizedStrings getStrings() {
        return strings;
    }

    public LocalizedStrings getLocalization() {
        return strings;
    }

    public LocalizedStrings getLocalizer() {
        return strings;
    }

    public void setStrings(LocalizedStrings strings) {
        this.strings = strings;
    }
}
