// Stand-in for ViewAnimator's AnimationListener: the Stop callback run when an animation ends.
package com.github.florent37.viewanimator;

public class AnimationListener {
    public interface Stop {
        void onStop();
    }
}
