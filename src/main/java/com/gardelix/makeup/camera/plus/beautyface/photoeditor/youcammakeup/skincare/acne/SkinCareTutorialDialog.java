/*
 * Shows a tutorial dialog that plays a looping video on a TextureView when PermissionChecker
 * passes for the activity. The player is made in onCreate and bound to the view's surface once it
 * is available. It is paused when that surface goes away and released in onStop. The close and
 * get-started buttons both just dismiss.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.VideoScaleTypeUtils;

import java.lang.ref.WeakReference;

public class SkinCareTutorialDialog extends w.dialogs.BaseDialog {
    private MediaPlayer tutorialPlayer;
    private View closeButton;
    private View getStartedButton;
    /**
     * A weak reference does not keep the activity from being collected; get() is read when the
     * views are set up.
     */
    private WeakReference<Activity> activityRef;

    public SkinCareTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_skin_care_tutorial);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        closeButton = findViewById(R.id.skin_care_tutorial_close_button);
        closeButton.setOnClickListener(dismissListener);

        getStartedButton = findViewById(R.id.skin_care_get_started_button);
        getStartedButton.setOnClickListener(dismissListener);

        // Without the permission, no player is made and no surface listener is set, so the video
        // area stays empty while both buttons still work.
        if (PermissionChecker.forActivity(activityRef.get()).pass()) {
            // init video player
            tutorialPlayer = MediaPlayer.create(activityRef.get(), R.raw.img_ymk_skindiary_tutorial_frames_f);
            // MediaPlayer.create returns null when it fails; the surface listener set up here
            // checks for that.
            setupVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // However the dialog is dismissed (its buttons, back or a tap outside), the player is
        // released; it is nulled so later surface callbacks see there is no player.
        if (tutorialPlayer != null) {
            tutorialPlayer.stop();
            tutorialPlayer.release();
            tutorialPlayer = null;
        }
    }

    private void setupVideo() {
        final TextureView textureView = (TextureView) findViewById(R.id.skin_care_tutorial_texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // A null player here means creation failed or onStop has already released it, so
                // the dialog closes rather than showing an empty video.
                if (tutorialPlayer == null) {
                    dismiss();
                    return;
                }

                // The surface is attached before start, and the view is scaled to the video's own
                // size with FIT_CENTER. When a surface returns after onSurfaceTextureDestroyed
                // paused the player, start resumes it.
                tutorialPlayer.setLooping(true);
                tutorialPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
                VideoScaleTypeUtils.applyScaleType(textureView, tutorialPlayer.getVideoWidth(), tutorialPlayer.getVideoHeight(), VideoScaleTypeUtils.ScaleType.FIT_CENTER);
                tutorialPlayer.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Pauses the player until a new surface is available, and returning true lets the
                // texture view release the surface texture.
                if (tutorialPlayer != null) {
                    tutorialPlayer.pause();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }
}
