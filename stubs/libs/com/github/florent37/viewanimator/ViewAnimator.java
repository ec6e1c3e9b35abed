// Stand-in for ViewAnimator (com.github.florent37:viewanimator): plays the animators an AnimationBuilder collected
// together as one AnimatorSet, with duration, repeat count, interpolator and an end callback.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {
    final List<Animator> animators = new ArrayList<>();
    long duration = 3000;
    int repeatCount;
    Interpolator interpolator;
    AnimationListener.Stop stopListener;

    public static AnimationBuilder animate(View... views) {
        return new AnimationBuilder(new ViewAnimator(), views);
    }

    public ViewAnimator start() {
        AnimatorSet set = new AnimatorSet();
        for (Animator animator : animators) if (animator instanceof ValueAnimator) ((ValueAnimator) animator).setRepeatCount(repeatCount);
        set.playTogether(animators);
        set.setDuration(duration);
        if (interpolator != null) set.setInterpolator(interpolator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) stopListener.onStop();
            }
        });
        set.start();
        return this;
    }
}
