/*
 * onCreate resolves the level and builds the shared ThemeHelper and LocalizedStrings from it.
 * onViewCreated runs every setup, load and ready hook in one fixed order and only then marks the
 * view ready. onStart joins the EventBus and onDestroyView leaves it, so bus events reach the
 * screen only while its view exists. onResume runs the refresh hooks every time, and reloadContent
 * only from the second resume on. Subclasses override whichever names they use; the many getters
 * are aliases for the same level, theme helper and strings.
 */
package io.aida.plato.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.greenrobot.event.EventBus;
import io.aida.plato.AppContext;
import io.aida.plato.AppSession;
import io.aida.plato.Level;
import io.aida.plato.activities.navigation.BaseActivity;
import io.aida.plato.components.events.ItemEvent;
import io.aida.plato.data.DataCallback;
import io.aida.plato.data.UsersService;
import io.aida.plato.utils.json.JsonParser;

/**
 * One lifecycle for every screen fragment. The level comes from the "level" argument (else from the
 * host); the screens name their hooks differently, and each name is called at its place:
 * views are found, styled and wired when the view is created, the first load follows, and the
 * refresh hooks run on every resume.
 */
public abstract class BaseFragment extends Fragment {
    private Level level;
    private ThemeHelper themeHelper;
    private LocalizedStrings strings;
    private boolean viewReady;
    private boolean configLoaded;
    private boolean shown;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The level comes from the first source that applies: a "level" JSON argument, such as
        // intentExtras writes; else the host's app context when the host is a BaseActivity; else
        // AppContext's current level.
        String levelJson = getArguments() != null ? getArguments().getString("level") : null;
        if (levelJson != null) {
            level = Level.FACTORY.create(JsonParser.parse(levelJson));
        } else if (getActivity() instanceof BaseActivity) {
            level = ((BaseActivity) getActivity()).getAppContext();
        } else {
            level = AppContext.Companion.currentLevel();
        }
        // Built once from the resolved level, so every alias below returns these same objects
        // until setStrings or setLocalizedStrings replaces the strings.
        themeHelper = new ThemeHelper(requireActivity(), level);
        strings = new LocalizedStrings(requireActivity(), level);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A screen must override the layout id; with the default 0, inflation fails.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hooks run top to bottom, so each may rely on the earlier ones; for example, views found
        // in findViews are in place when loadData's callback arrives.
        initViews();
        bindViews();
        findViews();
        applyTheme();
        applyStyles();
        styleViews();
        populateViews();
        applyThemeAndText();
        setClickListeners();
        setListeners();
        setupListeners();
        bindListeners();
        registerListeners();
        setupInput();
        setupPostView();
        setupMap();
        onPrepare();
        onPreparePage();
        bindData();
        setupContent();
        showContent();
        onFirstLoad();
        loadData();
        loadConfig();
        onReady();
        onContentReady();
        onDataReady();
        onDataLoaded();
        // Set last, so isActive is false while any hook runs; a callback that returns before
        // onViewCreated finishes finds the screen inactive.
        viewReady = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check keeps a second onStart after onStop from registering twice; onEvent(ItemEvent)
        // gives every subclass a handler for the bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        refreshData();
        refreshContent();
        onRefresh();
        onResumePage();
        // shown is false on a view's first resume, so opening the screen runs only the refresh
        // hooks, and coming back to it later also runs reloadContent. onDestroyView resets shown,
        // so a rebuilt view starts again as first.
        if (shown) {
            reloadContent();
        }
        shown = true;
    }

    @Override
    public void onDestroyView() {
        // Clearing viewReady first makes isActive false before the view goes, so late callbacks
        // are dropped; leaving the bus here pairs with joining it in onStart.
        viewReady = false;
        shown = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    /** The screen is gone for good: its session (e.g. a chat being watched) ends. */
    @Override
    public void onDestroy() {
        // onSessionEnd runs before the fragment's own teardown.
        onSessionEnd();
        super.onDestroy();
    }

    protected void onSessionEnd() {
    }

    // A modal host's settings icon (0 for none) and what tapping it opens.
    public int getSettingsIcon() {
        return 0;
    }

    public void openSettings(DataCallback<Object> callback) {
    }

    /** Extras that carry this screen's level on to the next one. */
    public Bundle intentExtras() {
        Bundle extras = new Bundle();
        // The level's string form goes under "level", the key that onCreate parses as JSON.
        extras.putString("level", level.toString());
        return extras;
    }

    /** Item events posted on the bus reach the screen. */
    public void onEvent(ItemEvent event) {
        // Every item event is handed to onItemEvent, which does nothing unless a screen overrides
        // it.
        onItemEvent(event);
    }

    public void onItemEvent(ItemEvent itemEvent) {
    }

    /** The fragment's view, which must exist by now. */
    public final View requireView() {
        View view = getView();
        // Before the view exists, or after onDestroyView, this throws IllegalStateException
        // instead of returning null.
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView");
        }
        return view;
    }

    // The layout, under either name.
    protected int getLayoutResId() {
        // Defaults to getLayoutId, so a screen may override either one.
        return getLayoutId();
    }

    protected int getLayoutId() {
        return 0;
    }

    // Hooks, in the order onViewCreated calls them.
    protected void initViews() {
    }

    protected void bindViews() {
    }

    protected void findViews() {
    }

    protected void applyTheme() {
    }

    protected void applyStyles() {
    }

    protected void styleViews() {
    }

    protected void populateViews() {
    }

    protected void applyThemeAndText() {
    }

    protected void setClickListeners() {
    }

    protected void setListeners() {
    }

    protected void setupListeners() {
    }

    protected void bindListeners() {
    }

    protected void registerListeners() {
    }

    protected void setupInput() {
    }

    protected void setupPostView() {
    }

    protected void setupMap() {
    }

    protected void onPrepare() {
    }

    protected void onPreparePage() {
    }

    protected void bindData() {
    }

    protected void setupContent() {
    }

    protected void showContent() {
    }

    protected void onFirstLoad() {
    }

    protected void loadData() {
    }

    protected void loadConfig() {
    }

    protected void onReady() {
    }

    protected void onContentReady() {
    }

    public void onDataReady() {
    }

    // Hooks run on every resume.
    protected void refresh() {
    }

    protected void refreshData() {
    }

    protected void refreshContent() {
    }

    protected void onRefresh() {
    }

    protected void onResumePage() {
    }

    // Run on a return to the screen (every resume after the first).
    protected void reloadContent() {
    }

    protected void reloadData() {
        // Reloading repeats loadData, the same hook the first load used.
        loadData();
    }

    // The page's own first load; screens that load on every resume need nothing more here.
    protected void loadPage() {
    }

    public void releaseResources() {
    }

    // Profile screens: nothing to show, after their data is bound, and their cache released.
    protected void onDataUnavailable() {
    }

    protected void afterBindData() {
    }

    protected void clearCache() {
    }

    // What a screen calls once its content shows or has refreshed (nothing more to do here).
    protected void onLoaded() {
    }

    protected void onContentShown() {
    }

    protected void afterRefresh() {
    }

    // Sponsor and exhibitor screens: after their data is shown, and once a refresh has rebound it.
    protected void onDataLoaded() {
    }

    protected void notifyRefreshed() {
    }

    // Question screens: what a host calls to lock a finished answer, and a dismissed or torn-down view.
    public void lockAnswerEdit() {
    }

    public void onDismissed() {
    }

    public void clearViewCache() {
    }

    // Whether the screen is still showing, under its three names.
    public boolean isActive() {
        // All five must hold: attached, not detached, not being removed, a view present, and
        // onViewCreated finished; isSafe and isFragmentActive return the same.
        return isAdded() && !isDetached() && !isRemoving() && getView() != null && viewReady;
    }

    public boolean isSafe() {
        return isActive();
    }

    public boolean isFragmentActive() {
        return isActive();
    }

    // The level, under its names.
    public Level getLevel() {
        return level;
    }

    public Level appContext() {
        return level;
    }

    public Level getAppContext() {
        return level;
    }

    public AppSession appSession() {
        // A new AppSession per call, for the current level; the fragment must be attached, since
        // requireActivity throws otherwise.
        return new AppSession(requireActivity(), level);
    }

    public AppSession getSessionManager() {
        return appSession();
    }

    public Level getPlatoContext() {
        return level;
    }

    public UsersService usersService() {
        return new UsersService(requireActivity(), level);
    }

    // Whether the screen's config has loaded; screens call onConfigLoaded once it has.
    public boolean isConfigLoaded() {
        return configLoaded;
    }

    protected void onConfigLoaded() {
        // Nothing resets the flag, so once set it stays true for this fragment.
        configLoaded = true;
    }

    // The theme helper, under its names.
    public ThemeHelper getThemeHelper() {
        return themeHelper;
    }

    public ThemeHelper themeHelper() {
        return themeHelper;
    }

    public ThemeHelper getThemer() {
        return themeHelper;
    }

    // The strings, under their names.
    public LocalizedStrings getStrings() {
        return strings;
    }

    public LocalizedStrings strings() {
        return strings;
    }

    public LocalizedStrings localizedStrings() {
        return strings;
    }

    public LocalizedStrings translator() {
        return strings;
    }

    public LocalizedStrings translations() {
        return strings;
    }

    public LocalizedStrings localizer() {
        return strings;
    }

    public void setStrings(LocalizedStrings strings) {
        // Replacing the strings changes what every strings alias returns, since all of them read
        // this one field.
        this.strings = strings;
    }

    public LocalizedStrings getLocalizedStrings() {
        return strings;
    }

    public void setLocalizedStrings(LocalizedStrings strings) {
        this.strings = strings;
    }

    // A list's adapter as the list shows it, under its names.
    public <T extends RecyclerView.Adapter<?>> T wrapAdapter(T adapter) {
        // Returns the adapter unchanged; decorateAdapter and getRecyclerView do the same.
        return adapter;
    }

    public <T extends RecyclerView.Adapter<?>> T decorateAdapter(T adapter) {
        return adapter;
    }

    public <T extends RecyclerView.Adapter<?>> T getRecyclerView(T adapter) {
        return adapter;
    }
}
