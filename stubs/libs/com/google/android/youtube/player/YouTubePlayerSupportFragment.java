// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a black player area whose plain player
// reports loading/loaded on cueVideo and started on play; endVideo() (for tests) reports the video's end.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private String developerKey;
    private YouTubePlayer.OnInitializedListener pending;
    private Player player;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Initialises now if the fragment is started, else once it starts. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        this.pending = listener;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) initializePending();
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        initializePending();
    }

    @Override
    public void onDestroyView() {
        if (player != null) player.release();
        super.onDestroyView();
    }

    private void initializePending() {
        YouTubePlayer.OnInitializedListener listener = pending;
        pending = null;
        if (listener == null) return;
        // Only a null or empty key fails here, while the library checks the key with the YouTube
        // service.
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        player = new Player();
        listener.onInitializationSuccess(this, player, false);
    }

    public static final class Player implements YouTubePlayer {
        private final Handler main = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener listener;
        private String videoId;
        private boolean released;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = null;
            post(() -> {
                listener.onLoading();
                if (videoId == null || videoId.isEmpty()) {
                    listener.onError(ErrorReason.NOT_PLAYABLE);
                } else {
                    this.videoId = videoId;
                    listener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            post(() -> {
                if (videoId != null) listener.onVideoStarted();
            });
        }

        @Override
        public void release() {
            // Only silences later events here; the library frees the player, and later calls on it
            // throw IllegalStateException.
            released = true;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        /** The video loaded, or null. */
        public String getVideoId() {
            return videoId;
        }

        /** For tests: the loaded video plays to its end. */
        public void endVideo() {
            if (!released && videoId != null && listener != null) listener.onVideoEnded();
        }

        private void post(Runnable event) {
            main.post(() -> {
                if (!released && listener != null) event.run();
            });
        }
    }
}
