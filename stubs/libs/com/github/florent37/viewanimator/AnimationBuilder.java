// Stand-in for ViewAnimator's AnimationBuilder: collects ObjectAnimators for its views (path, fade out) and the
// timing settings, then starts them through its ViewAnimator.
package com.github.florent37.viewanimator;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.view.View;
import android.view.animation.Interpolator;

public class AnimationBuilder {
    private final ViewAnimator viewAnimator;
    private final View[] views;

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    /** Moves each view's x/y (within its parent) along the path. */
    public AnimationBuilder path(Path path) {
        for (View view : views) viewAnimator.animators.add(ObjectAnimator.ofFloat(view, View.X, View.Y, path));
        return this;
    }

    public AnimationBuilder fadeOut() {
        for (View view : views) viewAnimator.animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f));
        return this;
    }

    public AnimationBuilder duration(long duration) {
        viewAnimator.duration = duration;
        return this;
    }

    public AnimationBuilder repeatCount(int repeatCount) {
        viewAnimator.repeatCount = repeatCount;
        return this;
    }

    public AnimationBuilder interpolator(Interpolator interpolator) {
        viewAnimator.interpolator = interpolator;
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop listener) {
        viewAnimator.stopListener = listener;
        return this;
    }

    public ViewAnimator start() {
        return viewAnimator.start();
    }
}
