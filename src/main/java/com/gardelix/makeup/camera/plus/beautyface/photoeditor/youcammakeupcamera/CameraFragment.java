/*
 * Runs a barcode scanner on a plain SurfaceView: the camera opens when the surface is created and
 * closes when it is destroyed, and each preview frame is copied and handed to one background
 * thread for decoding. Two flags make the scan single-shot. decoding lets at most one frame be
 * decoded at a time and drops the others, and scanning is switched off by the first frame that
 * yields text. That text is handled on the main thread. Text with a URI scheme opens as an action
 * URL and other text is looked up as a product barcode; a failed lookup or a dismissed error
 * dialog turns scanning back on.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode.CloudAlbumExporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.scanner.barcode.zxing.ApplyImageStateTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The barcode scanner: shows the back camera's preview, decodes frames in the background and
 * follows the first code that holds a link.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = "CameraFragment";

    /**
     * Turns raw preview bytes of a given width and height into text; it is used only on
     * decodeExecutor.
     */
    private final CloudAlbumExporter decoder = new ApplyImageStateTask.Builder().build();
    /**
     * A single thread, so decodes never run in parallel; it is shut down in onDestroy.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a frame is queued or being decoded; frames arriving meanwhile are dropped.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Starts on, is turned off by the first decoded text, and turns back on only after a failed
     * lookup or a dismissed error dialog.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(true);
    private Camera camera;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view itself is the fragment's layout, and its callback ties the camera's lifetime to
        // the surface.
        SurfaceView surfaceView = new SurfaceView(inflater.getContext());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        decodeExecutor.shutdownNow();
        super.onDestroy();
    }

    private void openCamera(SurfaceHolder holder) {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() without an id opens the first back-facing camera and returns null on
            // devices without one.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        } catch (Exception e) {
            Log.error(TAG, "openCamera", e);
            releaseCamera();
        }
    }

    /** Stops the preview and gives the camera back; it opens again with the next surface. */
    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        // The callback is removed first, so no frame is delivered while the camera is being
        // released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void onPreviewFrame(byte[] frame, Camera frameCamera) {
        // compareAndSet claims the decoder; if a decode is still running, this frame is skipped.
        if (!scanning.get() || frame == null || !decoding.compareAndSet(false, true)) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // Copied, so the background decode works on its own array while the camera goes on
        // delivering frames.
        final byte[] data = frame.clone();
        decodeExecutor.execute(() -> {
            try {
                String text = decoder.decode(data, width, height);
                // Only the first text wins: compareAndSet stops scanning, so a later frame cannot
                // post a second result.
                if (!TextUtils.isEmpty(text) && scanning.compareAndSet(true, false)) {
                    mainHandler.post(() -> onCodeFound(text));
                }
            } finally {
                // Cleared even when decode throws; otherwise no further frame would ever be
                // decoded.
                decoding.set(false);
            }
        });
    }

    /**
     * A code without a link (EAN-13 and the other retail codes) names a product: the server is
     * asked for it and a known product opens in the barcode try-on; otherwise scanning goes on.
     */
    private void lookUpProduct(FragmentActivity activity, String code) {
        // The lookup is scoped to the current brand's id, and only the first barcode in the
        // response is used.
        RequestBuilderHelper.loadBarcodes(Collections.singletonList(code), ConsultationModeUnit.getCurrentBrand().getBrandId())
                .build(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .flatMapCompletable(response -> response.getBarcodes() == null || response.getBarcodes().isEmpty()
                        ? Completable.error(new IllegalStateException("unknown barcode " + code))
                        : ExclusiveModeUnit.enterFromBarcode(activity, response.getBarcodes().get(0)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::finish, t -> {
                    // Any failure, including an unknown code, turns scanning back on so another
                    // code can be tried.
                    Log.error(TAG, "barcode " + code, t);
                    scanning.set(true);
                });
    }

    private void onCodeFound(String text) {
        FragmentActivity activity = getActivity();
        // The fragment may have been detached, or the activity may be finishing, by the time the
        // result is posted.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Log.debug(TAG, "barcode " + text);
        // Text without a scheme, such as a plain number, is treated as a product code.
        if (Uri.parse(text).getScheme() == null) {
            lookUpProduct(activity, text);
            return;
        }
        try {
            ActionUrlHelper.startActivityByActionUrl(text, activity, new Intent());
            // Leaves the scanner once the link has been opened.
            activity.finish();
        } catch (Throwable t) {
            Log.error(TAG, "startActivityByActionUrl failed", t);
            ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> {
                        dialog.dismiss();
                        scanning.set(true);
                    });
        }
    }
}
