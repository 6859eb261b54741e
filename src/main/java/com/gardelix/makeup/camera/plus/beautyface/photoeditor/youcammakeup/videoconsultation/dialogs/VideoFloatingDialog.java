/*
 * Presents a non-cancelable floating dialog that plays an intro video named in the network
 * configuration and shows a cover image until the first frame renders. On creation it wires the
 * click handlers and creates a LivePlayer bound to the video frame. It then starts two
 * configuration loads: one sets the cover, and the other starts playback muted. Click handlers
 * pause, resume or reload playback and toggle sound, while the player listener restores the cover
 * and play button when playback ends. All Rx subscriptions share one CompositeDisposable, and
 * dismiss stops and releases the player, disposes them, then runs the dismiss callback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.utility.Log;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import w.dialogs.BaseDialog;
import w.utility.WindowHelper;
import ycl.livecore.PlayerConfig;
import ycl.livecore.StatusConfig;

public final class VideoFloatingDialog extends BaseDialog {
    private final Activity activity;
    private final Runnable onDismiss;

    private ImageView introPreview;
    private ImageView muteButton;
    private View playButton;
    private LivePlayer player;
    private AspectRatioFrameLayout videoFrame;

    /**
     * Starts true so the first playback is muted; setMuted keeps it in step with the mute icon,
     * and a tap that reloads the video reuses it.
     */
    private volatile boolean muted = true;
    /**
     * Holds the configuration subscriptions so dismiss can cancel any that are still pending.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private VideoFloatingDialog(Builder builder) {
        super(builder.activity, builder.layoutRes);
        this.activity = builder.activity;
        this.onDismiss = builder.onDismiss;

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        WindowHelper.configure(getWindow());
    }

    @Override
    public void dismiss() {
        // The window closes first, then playback is stopped and released and pending loads are
        // disposed; only after that is the caller's callback run.
        super.dismiss();
        release();
        disposables.dispose();

        onDismiss.run();
        VideoConsultationUtility.VideoConsultationLogger.info("VideoFloatingDialog", "VideoFloatingDialog dismiss.");
    }

    private void initViews() {
        videoFrame = findViewById(R.id.video_frame);
        playButton = findViewById(R.id.btnPlay);
        introPreview = findViewById(R.id.introVideoPreview);
        muteButton = findViewById(R.id.btnMute);
        View statusView = findViewById(R.id.status_view);
        View dismissButton = findViewById(R.id.btnDismiss);

        // The frame, the play button and the cover image all share one listener, so a tap anywhere
        // on the video area toggles playback.
        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        dismissButton.setOnClickListener(this::onDismissClicked);

        // The player must exist before loadIntro runs below, since applyIntro ends in player.play.
        player = LivePlayer.create(getActivity(), videoFrame, playerListener, false, PlayerConfig.getDefault());
        player.setKeepScreenOn(true);
        player.setStatusView(statusView, StatusConfig.getDefault());

        // Results are delivered on the main thread so the callbacks can touch views directly.
        disposables.add(DoNetworkManager.load()
                .toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onIntroLoaded, this::onIntroError)
        );

        // This second load fetches the same configuration for the video URL, and it starts
        // playback muted.
        loadIntro(true);
    }


    private void onDismissClicked(View view) {
        dismiss();
    }

    private void onIntroLoaded(DoNetworkManager manager) throws Exception {
        // A missing manager, config or misc section is reported as an error, which still reveals
        // the video frame.
        if (manager == null || manager.config == null || manager.config.misc == null) {
            onIntroError(new IllegalArgumentException("The response is null"));
            return;
        }
        loadCover(manager.config.misc.introCover);
    }

    private void onIntroError(Throwable e) throws Exception {
        // Making the frame visible lets the dialog show the player area even without a cover.
        videoFrame.setVisibility(View.VISIBLE);
        Log.error("VideoFloatingDialog", e.toString());
    }

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                // No network.
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }
            if (player.isPrepared()) {
                // A zero duration is treated like playing, so that case takes the pause path
                // rather than resume.
                if (player.getPlayer().getDuration() == 0
                        || player.getPlayer().isPlaying()) {
                    // Pause when it's playing.
                    player.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    // Resume.
                    player.resume();
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                }
            } else {
                // When the player is not prepared, the configuration is loaded again and playback
                // starts with the current mute choice.
                loadIntro(muted);
            }
        }
    };

    private void loadIntro(boolean mute) {
        disposables.add(DoNetworkManager.load()
                .toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe(yclApi -> applyIntro(mute, yclApi), VideoFloatingDialog::logError));
    }

    private void applyIntro(boolean mute, DoNetworkManager yclApi) throws Exception {
        // Missing configuration ends quietly here: nothing is logged and nothing plays.
        if (yclApi == null || yclApi.config == null || yclApi.config.misc == null) {
            return;
        }

        final String introVideo = yclApi.config.misc.introVideo;
        final String introCover = yclApi.config.misc.introCover;

        // The cover is loaded only if none is shown yet and a URL exists, so a cover already set
        // by onIntroLoaded is not fetched twice.
        if (introPreview.getDrawable() == null && !EmptyChecker.isEmpty(introCover)) {
            loadCover(introCover);
        }

        // A null video URL leaves only the cover on screen.
        if (introVideo != null) {
            Uri videoUri = Uri.parse(introVideo);

            // The stream type is inferred from the URL's last path segment, so a name ending in
            // .m3u8 is played as HLS.
            playIntroVideo(videoUri, Util.inferContentType(videoUri.getLastPathSegment()), mute);
        }
    }

    private static void logError(Throwable e) throws Exception {
        Log.error("VideoFloatingDialog", e.toString());
    }

    private void loadCover(String url) {
        // Every Glide outcome makes the video frame visible, whether the cover loaded, failed or
        // was cleared.
        GlideApp.with(activity).load(url)
            .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .into(new CustomViewTarget<ImageView, Drawable>(introPreview) {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    videoFrame.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    introPreview.setImageDrawable(resource);
                    videoFrame.setVisibility(View.VISIBLE);
                }


                @Override
                protected void onResourceCleared(Drawable placeholder) {
                    // Clearing the drawable lets a later applyIntro load the cover again, because
                    // that check looks for a null drawable.
                    introPreview.setImageDrawable(null);
                    videoFrame.setVisibility(View.VISIBLE);
                }
            });
    }

    private void playIntroVideo(Uri videoUri, int format, boolean mute) {
        Activity activity = getActivity();
        // Playback is skipped entirely when the activity fails the check, and the cover and play
        // button are left as they are.
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }

        player.play(activity, true, videoUri, format, LivePlayer.VideoControlMode.NORMAL);
        // The player and the muted flag are set together so the icon matches what is heard.
        player.setMute(mute);
        setMuted(mute);
    }

    private final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (player == null) {
                return;
            }

            // Sound can be toggled only while the video is actually playing; taps at other times
            // are ignored.
            if (player.isPrepared() && player.getPlayer().isPlaying()) {
                // setMuted flips the flag first, and the player then reads the new value, e.g.
                // muted true becomes false and the sound turns on.
                setMuted(!muted);
                player.setMute(muted);
            }
        }
    };

    private void setMuted(boolean mute) {
        muted = mute;
        // The sound-off icon shows while muted, and the sound-on icon otherwise.
        muteButton.setImageResource(
                mute ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // 4: playback ended
            if (playbackState == 4) {
                // The cover and play button come back and the player is stopped, so the next tap
                // goes through the play listener again.
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                player.stop();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // The cover and play button are hidden only once a video frame has actually been
            // drawn.
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }
    };

    private void release() {
        // Playback is stopped before release, which also restores the cover and play button if the
        // player was prepared.
        pausePlayback();
        player.release();
    }

    private void pausePlayback() {
        // Does nothing when the player is missing or not yet prepared.
        if (player != null && player.isPrepared()) {
            player.stop();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the activity and the dismiss callback are configurable; the layout is fixed.
     */
    public static class Builder {
        private final Activity activity;
        private final int layoutRes;
        private Runnable onDismiss;

        public Builder(Activity activity) {
            this.activity = activity;
            this.layoutRes = R.layout.dialog_floating_video;
        }

        public Builder setOnDismissListener(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public VideoFloatingDialog build() {
            return new VideoFloatingDialog(this);
        }

        /**
         * Builds, shows and logs the dialog, then returns it to the caller.
         */
        public VideoFloatingDialog show() {
            VideoFloatingDialog dialog = build();
            dialog.show();

            VideoConsultationUtility.VideoConsultationLogger.info("VideoFloatingDialog", "VideoFloatingDialog show.");

            return dialog;
        }
    }
}
