// Stand-in for the native live-makeup engine's camera session: ties the preview view to the live engine; renders nothing.
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraSession {
    /** The engine work of a page redirected from a camera session: it stores the camera's result there. */
    public static final Executor REDIRECT_SOURCE = newExecutor("camera-redirect");

    /** Background work of the camera screens. */
    public static final Executor EXECUTOR = newExecutor("camera-session");
    /** Photo capture work. */
    public static final Executor CAPTURE_EXECUTOR = newExecutor("camera-capture");
    /** Effect preparation work. */
    public static final Executor EFFECT_EXECUTOR = newExecutor("camera-effect");
    /** Preview frame work. */
    public static final Executor PREVIEW_EXECUTOR = newExecutor("camera-preview");

    private static ExecutorService newExecutor(final String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The engine features switched on for the session. */
    public static final class EffectSetting {
        private final Set<BeautyMode> modes;

        EffectSetting(Set<BeautyMode> modes) {
            this.modes = Collections.unmodifiableSet(modes.isEmpty() ? EnumSet.noneOf(BeautyMode.class) : EnumSet.copyOf(modes));
        }

        public Set<BeautyMode> getModes() {
            return modes;
        }

        public boolean isEnabled(BeautyMode mode) {
            return modes.contains(mode);
        }

        /** A builder holding these features plus the given one. */
        public Builder put(BeautyMode mode) {
            return new Builder(modes).put(mode);
        }

        public static final class Builder {
            private final Set<BeautyMode> modes = EnumSet.noneOf(BeautyMode.class);

            Builder(Set<BeautyMode> modes) {
                this.modes.addAll(modes);
            }

            public Builder put(BeautyMode mode) {
                modes.add(mode);
                return this;
            }

            public EffectSetting build() {
                return new EffectSetting(modes);
            }
        }
    }

    private final GPUImageCameraView cameraView;
    private final Object engineConfig;
    private final ApplyEffectCtrl applyEffectCtrl = new ApplyEffectCtrl();
    private final LiveMakeupCtrl liveMakeupCtrl = new LiveMakeupCtrl(applyEffectCtrl);
    private volatile EffectSetting effectSetting = new EffectSetting(EnumSet.noneOf(BeautyMode.class));

    public CameraSession(GPUImageCameraView cameraView, Object engineConfig, GPUImage.ScaleType scaleType) {
        this.cameraView = cameraView;
        this.engineConfig = engineConfig;
        if (cameraView != null) {
            cameraView.getGPUImage().setScaleType(scaleType);
            cameraView.setFilter(liveMakeupCtrl.getLiveFilter());
        }
    }

    public EffectSetting getEffectSetting() {
        return effectSetting;
    }

    public void setEffectSetting(EffectSetting effectSetting) {
        this.effectSetting = effectSetting;
    }

    public GPUImageCameraView getCameraView() {
        return cameraView;
    }

    public Object getEngineConfig() {
        return engineConfig;
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public ApplyEffectCtrl.Builder effectBuilder() {
        return applyEffectCtrl.newBuilder();
    }

    /** Runs a task against the preview; the stand-in has no render thread, so it runs now. */
    public void runOnPreview(Runnable task) {
        task.run();
    }

    /** The task that readies an input before it is applied; subclasses add their own steps. */
    public Callable<ApplyEffectCtrl.ApplyEffectInput> createApplyTask(final ApplyEffectCtrl.ApplyEffectInput input) {
        return () -> {
            input.prepare();
            return input;
        };
    }

    /** Readies the input with {@link #createApplyTask} and applies it; source names who asked. */
    public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(Class<?> source, ApplyEffectCtrl.ApplyEffectInput input) {
        ApplyEffectCtrl.ApplyEffectInput ready;
        try {
            ready = createApplyTask(input).call();
        } catch (Exception e) {
            return com.google.common.util.concurrent.Futures.immediateFailedFuture(e);
        }
        return applyEffectCtrl.applyEffect(ready);
    }

    public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> apply(ApplyEffectCtrl.ApplyEffectInput input) {
        return applyEffect(getClass(), input);
    }
}
