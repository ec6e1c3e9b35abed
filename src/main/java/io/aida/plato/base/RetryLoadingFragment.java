/*
 * Base fragment for screens that load one item of a feature and show a loading overlay or a retry
 * overlay around that load. onCreate reads the feature id and an item name or item id from the
 * arguments and fails fast when they are missing. initViews then looks up and themes the overlay
 * views and hides both of them. Loading is delegated to the subclass's loadContent: the first load
 * runs without the loading indicator, while the retry button and item events reload with it.
 * Lifecycle callbacks forward to overridable hooks: session pause and resume, and releaseResources
 * when the view is destroyed.
 */
package io.aida.plato.base;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import io.aida.plato.app.R;
import io.aida.plato.components.events.ItemEvent;
import io.aida.plato.data.WorkforcePresenter;
import io.aida.plato.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class RetryLoadingFragment extends BaseFragment {
    /**
     * Required; set from the "feature_id" argument and changeable later through setFeatureId.
     */
    protected String featureId;

    protected String itemId;

    protected View loadingOverlay;

    protected ProgressWheel progressWheel;

    /**
     * Read from the "item" argument and checked only for presence: at least one of itemName and
     * itemId must be non-empty.
     */
    private String itemName;

    protected View retryOverlay;

    protected View retryContainer;

    protected TextView retryText;

    protected Button retryButton;

    protected View loadingContainer;

    protected TextView loadingText;

    public RetryLoadingFragment() {
    }

    /**
     * Subclasses fetch and render content here. showLoading is false on the first load and true
     * for retries and item events.
     */
    protected abstract void loadContent(boolean showLoading);

    @Override
    public void releaseResources() {
    }

    @Override
    protected void initViews() {
        super.initViews();

        loadingOverlay = requireView().findViewById(R.id.loading_overlay);
        loadingContainer = requireView().findViewById(R.id.loading_container);
        loadingText = requireView().findViewById(R.id.loading_text);
        retryOverlay = requireView().findViewById(R.id.retry_overlay);
        retryContainer = requireView().findViewById(R.id.retry_container);
        retryText = requireView().findViewById(R.id.retry_text);
        retryButton = requireView().findViewById(R.id.retry);

        // Both overlays start hidden until a subclass shows one; finishLoading hides the loading
        // overlay again.
        loadingOverlay.setVisibility(View.GONE);
        retryOverlay.setVisibility(View.GONE);

        retryButton.setOnClickListener(v -> onRetry());
        progressWheel = requireView().findViewById(R.id.progress_wheel);

        getThemeHelper().themeButtons(Arrays.asList(retryButton));
        getThemeHelper().themeViews(retryContainer, Arrays.asList(retryText), new ArrayList<>());
        getThemeHelper().themeViews(loadingContainer, Arrays.asList(loadingText), new ArrayList<>());
        progressWheel.setBarColor(getThemeHelper().getAccentColor());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView, so subclass cleanup happens once the base teardown is
        // done.
        releaseResources();
    }

    protected final String getFeatureId() {
        return featureId;
    }

    protected final String getItemId() {
        return itemId;
    }

    protected final View getLoadingOverlay() {
        return loadingOverlay;
    }

    protected final ProgressWheel getProgressWheel() {
        return progressWheel;
    }

    protected final View getRetryOverlay() {
        return retryOverlay;
    }

    @Override
    public void onDataReady() {

    }

    @Override
    public void onItemEvent(ItemEvent itemEvent) {
        loadContent(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        itemName = args.getString("item");
        featureId = args.getString("feature_id");
        itemId = args.getString("item_id");

        // For example, arguments with "feature_id" set to "" throw here before item and item id
        // are checked.
        if (StringUtils.isEmpty(featureId)) {
            throw new RuntimeException(String.format("FeatureId should be present- level : %s", getLevel()));
        }

        // Passes when either value is present, for example item_id "42" with no item name.
        if (StringUtils.isEmpty(itemName) && StringUtils.isEmpty(itemId)) {
            throw new RuntimeException(String.format("One of item or itemId should be present- featureId : %s, level : %s", featureId, getLevel()));
        }
    }

    /** The retry button's reload. */
    protected void onRetry() {
        loadContent(true);
    }

    @Override
    protected void onFirstLoad() {
        loadContent(false);
    }

    protected void onDataEmpty() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // This hook runs after super.onResume, while onPauseSession runs before super.onPause, so
        // session work stays inside the resumed period.
        onResumeSession();
    }

    @Override
    public void onPause() {
        onPauseSession();
        super.onPause();
    }

    /** Live work (streams, channels, listeners, timers) stops on pause and starts again on resume. */
    protected void onPauseSession() {
    }

    protected void onResumeSession() {
    }

    protected final View retryView() {
        return retryOverlay;
    }

    protected final View loadingView() {
        return loadingOverlay;
    }

    /** The loading overlay's spinner. */
    protected final Animatable loadingAnimation() {
        // Each call returns a new wrapper, but every wrapper drives the same progressWheel, so
        // stopping one stops what the others report.
        return new Animatable() {
            public void start() { progressWheel.spin(); }
            public void stop() { progressWheel.stopSpinning(); }
            public boolean isRunning() { return progressWheel.isSpinning(); }
        };
    }

    /**
     * Relies on initViews having already set loadingOverlay and progressWheel.
     */
    protected void finishLoading() {
        loadingOverlay.setVisibility(View.GONE);
        progressWheel.stopSpinning();
    }

    protected final String featureId() {
        return featureId;
    }

    protected final String sessionId() {
        // Returns the item id, which may be empty when only an item name was given.
        return itemId;
    }

    /** The screen's name in analytics. */
    protected final String sessionName() {
        // Uses the runtime class, so a subclass Foo in package p reports "p.Foo".
        return getClass().getName();
    }

    public WorkforcePresenter workforcePresenter() {
        // Builds a new presenter on each call, bound to the hosting activity and this fragment's
        // level.
        return new WorkforcePresenter(requireActivity(), getLevel());
    }

    protected final void setFeatureId(String featureId) {
        this.featureId = featureId;
    }
}
