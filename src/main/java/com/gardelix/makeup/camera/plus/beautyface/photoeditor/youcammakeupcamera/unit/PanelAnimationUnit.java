/*
 * Slides an internal panel in and out over a 200 ms ValueAnimator while moving, scaling and fading
 * the camera's media buttons, duration panel and bottom bar. enter() and leave() flip a two-value
 * state, cancel any running animator, recompute pivots and start a fresh animator whose
 * interpolated fraction is fed to applyProgress. Enter's interpolator is reversed, so its progress
 * runs from 1 down to 0, while leave runs from 0 to 1. Primary views (the bottom bar and the
 * "before" parts of the shot, record and pause buttons) fade with progress, and secondary views
 * (the "after" parts) fade inversely. All of them sit on hardware layers only while an animation
 * runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public final class PanelAnimationUnit {
    /**
     * Read once from dimension resources when the class loads. mediaButtonOffset is subtracted
     * from the panel height in applyProgress and from the caller's offset in setMediaButtonOffset.
     */
    private static final float mediaButtonOffset = ResourceUtils.getDimension(R.dimen.t15dp);
    private static final float durationPanelOffset = ResourceUtils.getDimension(R.dimen.t_8dp);
    private static final float collapsedOffset = ResourceUtils.getDimension(R.dimen.t118dp);

    private enum State {ENTERED, LEFT}

    /**
     * Starts as LEFT, so a leave() before any enter() does nothing.
     */
    private State state = State.LEFT;
    /**
     * Null whenever no animation is pending: onAnimationEnd and cancelAnimation both clear it.
     */
    private ValueAnimator animator;
    private final View panelView;
    private final View mediaButtonContainer;
    private final View mediaButtons;
    private final View bottomContainer;
    private final View durationPanel;
    /**
     * One mutable ViewAction is reused for both view groups, so its alpha is set again right
     * before each apply.
     */
    private final AlphaSetter alphaSetter = new AlphaSetter();
    private final CameraButtonsHelper primaryViews;
    private final CameraButtonsHelper secondaryViews;
    private final CameraButtonsHelper bottomBarViews;
    /**
     * These four flags are read from the launching intent once and never change afterwards.
     */
    private final boolean skipDefaultPanel;
    private final boolean isLiveMode;
    private final boolean hasSeekBar;
    private final boolean useSimpleSlide;

    /**
     * The activity's layout must already contain these ids, because mediaButtons is dereferenced
     * without a null check below.
     */
    public PanelAnimationUnit(final Activity onwner, final View internalPanelView) {
        this.panelView = internalPanelView;
        this.skipDefaultPanel = CameraCtrl.shouldSkipDefaultPanel(onwner.getIntent());
        this.isLiveMode = CameraCtrl.isLiveMode(onwner.getIntent());
        this.hasSeekBar = CameraCtrl.hasSeekBar(onwner.getIntent());
        this.useSimpleSlide = CameraCtrl.useSimpleSlide(onwner.getIntent());

        if (hasSeekBar) {
            // With a seek bar, its container starts hidden and is shown by applyProgress once
            // progress reaches 0.
            internalPanelView.findViewById(R.id.seekBarContainer).setVisibility(View.GONE);
        }

        this.mediaButtonContainer = onwner.findViewById(R.id.cameraMediaButtonContainer);
        this.mediaButtons = onwner.findViewById(R.id.cameraMediaButtons);
        this.bottomContainer = onwner.findViewById(R.id.bottomContainer);
        this.durationPanel = onwner.findViewById(R.id.videoRecordingDurationPanel);

        this.bottomBarViews = CameraButtonsHelper.of(
                onwner,
                R.id.cameraBottomBarContainer,
                R.id.liveCameraCategoryContainer
        );

        View shotButtonLayout = mediaButtons.findViewById(R.id.cameraShotButton);
        CameraButtonsHelper shortBefore = CameraButtonsHelper.of(shotButtonLayout, R.id.before);
        CameraButtonsHelper shortAfter = CameraButtonsHelper.of(shotButtonLayout, R.id.after);

        View recButtonLayout = mediaButtons.findViewById(R.id.videoRecBtn);
        CameraButtonsHelper recordingBefore = CameraButtonsHelper.of(recButtonLayout, R.id.before);
        CameraButtonsHelper recordingAfter = CameraButtonsHelper.of(recButtonLayout, R.id.after);

        View recPauseButtonLayout = mediaButtons.findViewById(R.id.videoRecPauseBtn);
        // The recording progress view belongs to the pause button's "before" group, so it fades
        // along with the primary views.
        CameraButtonsHelper pauseBefore = CameraButtonsHelper.of(recPauseButtonLayout, R.id.before, R.id.recordingProgressView);
        CameraButtonsHelper pauseAfter = CameraButtonsHelper.of(recPauseButtonLayout, R.id.after);

        // Primary views fade in as progress rises and secondary views fade out, so each button
        // switches between its before and after look.
        this.primaryViews = CameraButtonsHelper.of(
                Iterables.concat(bottomBarViews, shortBefore, recordingBefore, pauseBefore)
        );
        this.secondaryViews = CameraButtonsHelper.of(
                Iterables.concat(shortAfter, recordingAfter, pauseAfter)
        );
    }

    /** The panel has left (or never entered) the screen. */
    public boolean isLeft() {
        return state == State.LEFT;
    }

    /** An enter or leave animation is running. */
    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    public void setPanelY(float y) {
        panelView.setY(y);
    }

    public void enter(
            final float panelViewHeight,
            final Runnable endAction,
            final Boolean isNeedGone
    ) {
        // Repeated calls are ignored. Because the state changes before animating, a call made
        // during a leave animation still reverses it.
        if (state == State.ENTERED) {
            return;
        }
        state = State.ENTERED;
        // Removing the listeners first makes end() jump the old animation to its final frame
        // without running its end action or its layer restore.
        cancelAnimation();
        updatePivots();
        this.animator = createAnimator(
                panelViewHeight,
                new AccelerateDecelerateInterpolator() {
                    @Override
                    public float getInterpolation(float input) {
                        // Feeding 1 - input makes progress run from 1 to 0: input 0 gives
                        // getInterpolation(1) = 1, and input 1 gives 0. The panel therefore moves
                        // from y = height up to y = 0.
                        return super.getInterpolation(1.0f - input);
                    }
                },
                endAction != null ? endAction : Runnables.doNothing()
        );
        // isNeedGone is unboxed here, so it must not be null. On enter the bottom container is
        // hidden before the animation starts, while leave changes it only at the end.
        if (isNeedGone) {
            if (bottomContainer != null) {
                bottomContainer.setVisibility(View.GONE);
            }
        }
        animator.start();
    }

    public void leave(
            final float panelViewHeight,
            final Runnable endAction,
            final Boolean isNeedGone
    ) {
        if (state == State.LEFT) {
            return;
        }
        state = State.LEFT;
        cancelAnimation();
        updatePivots();
        this.animator = createAnimator(
                panelViewHeight,
                new AccelerateDecelerateInterpolator(),
                () -> finishTransition(endAction, isNeedGone)
        );
        animator.start();
    }

    private void finishTransition(final Runnable endAction, final Boolean isNeedGone) {
        if (endAction != null) {
            endAction.run();
        }
        // In skip-default-panel or live mode the bottom container's visibility is left untouched.
        // The end action still runs first in every case.
        if (bottomContainer != null
                && !this.skipDefaultPanel
                && !this.isLiveMode) {
            if (isNeedGone) {
                bottomContainer.setVisibility(View.GONE);
            } else {
                bottomContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.end();
            animator = null;
        }
    }

    /**
     * Recomputed from the current layout on each transition. This keeps mediaButtons scaling about
     * its horizontal center even if the layout changed since the last run.
     */
    private void updatePivots() {
        this.mediaButtonContainer.setPivotY(mediaButtons.getBottom());
        this.mediaButtons.setPivotX(mediaButtons.getWidth() * 0.5f);
    }

    private ValueAnimator createAnimator(
            final float panelViewHeight,
            final TimeInterpolator interpolator,
            final Runnable endAction) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(200);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(animation ->
                applyAnimatedFraction(panelViewHeight, animation)
        );

        // Enable hardware layer
        final Map<View, Integer> layerTypes = new HashMap<>();
        final CameraButtonsHelper allViews = CameraButtonsHelper.of(Iterables.concat(primaryViews, secondaryViews));
        for (View v : allViews) {
            layerTypes.put(v, v.getLayerType());
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                allViews.apply(view -> view.setLayerType(View.LAYER_TYPE_HARDWARE, null));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                allViews.apply(view -> view.setLayerType(Checks.checkNotNull(layerTypes.get(view)), null));
                // Clearing the field makes isAnimating() false and lets setMediaButtonOffset apply
                // its translation directly.
                PanelAnimationUnit.this.animator = null;
                endAction.run();
            }
        });

        return animator;
    }

    private void applyAnimatedFraction(float panelViewHeight, ValueAnimator animator) {
        // getAnimatedFraction already includes the interpolator, so enter's reversed interpolator
        // yields decreasing values here.
        applyProgress(panelViewHeight, animator.getAnimatedFraction());
    }

    private void applyProgress(float panelViewHeight, float progress) {
        if (useSimpleSlide) {
            // Simple slide moves only the panel. For example, with height 600 and collapsedOffset
            // 100, progress 1 puts y at 500 and progress 0 puts it at 0.
            float offset = panelViewHeight - collapsedOffset;
            float y = offset * progress;
            this.panelView.setY(y);
            return;
        }

        this.panelView.setY(panelViewHeight * progress);

        // This is 0 at progress 1 and -(height - mediaButtonOffset) at progress 0. For example,
        // with height 400 and offset 40, the buttons rise 360 px at progress 0.
        float mediaButtonTranslation = (panelViewHeight - mediaButtonOffset) * (progress - 1.0f);
        this.mediaButtonContainer.setTranslationY(mediaButtonTranslation);

        // Scale goes from 0.67 at progress 0 to about 1.0 at progress 1.
        this.mediaButtons.setScaleX(0.67f + progress * 0.32999998f);
        this.mediaButtons.setScaleY(0.67f + progress * 0.32999998f);

        // The duration panel is shifted by durationPanelOffset at progress 0 and returns to 0 at
        // progress 1.
        this.durationPanel.setTranslationX((1f - progress) * durationPanelOffset);

        if (VideoConsultationUtility.isVideoConsultation()) {
            // During video consultation the primary views stay fully opaque and the bottom bar
            // stays visible on every frame.
            AlphaSetter finalAlpha = new AlphaSetter();
            finalAlpha.setAlpha(1f);
            primaryViews.apply(finalAlpha);
            this.bottomBarViews.setVisibility(View.VISIBLE);
        } else {
            alphaSetter.setAlpha(progress);
            primaryViews.apply(alphaSetter);
        }

        // Secondary alpha is the complement of primary alpha. For example, at progress 0.25 the
        // primary views are at 0.25 and the secondary views at 0.75.
        alphaSetter.setAlpha(1f - progress);
        secondaryViews.apply(alphaSetter);

        // Progress 0 is where enter finishes and leave starts. The bottom bar is then made
        // invisible if entered and visible if left, and the seek bar container is shown.
        if (progress == 0f) {
            if (!VideoConsultationUtility.isVideoConsultation()) {
                this.bottomBarViews.setVisibility(state == State.ENTERED ? View.INVISIBLE : View.VISIBLE);
            }
            if (hasSeekBar) {
                panelView.findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies only when entered without a seek bar and not in simple-slide mode. The translation
     * is -(offset - mediaButtonOffset), so offset 200 with mediaButtonOffset 40 lifts the buttons
     * by 160 px. While an animation runs, the move is deferred to its end.
     */
    public void setMediaButtonOffset(final float offset) {
        if (useSimpleSlide) {
            return;
        }
        if (state == State.ENTERED && !hasSeekBar) {
            if (animator != null && animator.isRunning()) {
                animator.addListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                super.onAnimationEnd(animation);
                                mediaButtonContainer.setTranslationY(-(offset - mediaButtonOffset));
                            }
                        }
                );
            } else {
                mediaButtonContainer.setTranslationY(-(offset - mediaButtonOffset));
            }
        }
    }

    private static final class AlphaSetter implements CameraButtonsHelper.ViewAction {
        private float alpha;

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        @Override
        public void set(final View view) {
            view.setAlpha(alpha);
        }
    }
}
