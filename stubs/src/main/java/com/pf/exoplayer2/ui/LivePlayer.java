// Stand-in for the ExoPlayer-based live video player: keeps its state; it never loads or plays media.
package com.pf.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;

public class LivePlayer {
    public enum VideoControlMode {
        NORMAL, LIVE, NONE
    }

    public interface Listener {
        void onPlaybackStateChanged(int playbackState);

        void onRenderedFirstFrame();
    }

    public static class SimpleListener implements Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    }

    /** The underlying player: nothing is loaded, so it has no duration and is not playing. */
    public static class Player {
        private boolean playing;

        public long getDuration() {
            return 0L;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    private final Context context;
    private final View videoFrame;
    private final Listener listener;
    private final Player player = new Player();
    private View statusView;
    private Uri uri;
    private boolean prepared;
    private boolean paused;
    private boolean mute;
    private boolean keepScreenOn;
    private boolean useController;
    private boolean released;

    private LivePlayer(Context context, View videoFrame, Listener listener) {
        this.context = context;
        this.videoFrame = videoFrame;
        this.listener = listener;
    }

    public static LivePlayer create(Context context, View videoFrame, Listener listener, boolean autoStart, Object config) {
        return new LivePlayer(context, videoFrame, listener);
    }

    public Player getPlayer() {
        return player;
    }

    public void setStatusView(View statusView, Object config) {
        this.statusView = statusView;
    }

    /** Remembers what to play; the stand-in loads nothing, so the player is never prepared. */
    public void play(Activity activity, boolean autoPlay, Uri uri, int contentType, VideoControlMode mode) {
        if (!released) {
            this.uri = uri;
            this.paused = !autoPlay;
        }
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void stop() {
        paused = true;
        uri = null;
    }

    public void release() {
        stop();
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        if (videoFrame != null) {
            videoFrame.setKeepScreenOn(keepScreenOn);
        }
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public Listener getListener() {
        return listener;
    }
}
