/*
 * Shows a live camera preview and takes one picture when the shot button is pressed. The picture
 * is shrunk, rotated and saved to a file, then uploaded in a scan request built from ids read from
 * the launching intent. When the reply names a look or a SKU, the live camera activity opens with
 * that result. While the upload runs, a host progress session, a shadow overlay and a transferring
 * text block further shots; finally steps close the progress and delete the file. Failed camera
 * starts are retried after one second against a counter that holds three. onActivityCreated must
 * run before any startCamera call, because it binds the views that startCamera and hideShadow use.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAiCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LookDetection;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExceptionHandlerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LiveCameraActivity;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.PictureCallback;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class AiCamFragment extends Fragment {
    private View rootView;
    private BaseCamera camera;
    private View shotButton;
    private View backButton;
    private View shadowView;
    private View transferingText;
    private View snapHintText;
    private TextView topBarTitle;
    /**
     * Replaced on each startCamera or startCameraWithRetry call; the two versions differ only in
     * whether onError counts retries.
     */
    private BaseCamera.CameraLiveViewEventsListener cameraListener;
    /**
     * Read from the "preview" extra and false when it is absent; it toggles the preview label and
     * is copied into the re-launch intent after a scan.
     */
    private boolean previewMode;
    /**
     * Subscription of the capture-to-upload pipeline; the back path disposes it to cancel a scan
     * in progress.
     */
    private Disposable uploadDisposable;
    private String revision;
    /**
     * These three and revision stay null when their extras are missing; they go into the scan
     * request and back into the re-launch intent unchanged.
     */
    private String classId, classRevision;
    /**
     * Null until the first shot taken with permissions granted; every close site checks for null
     * first.
     */
    private ViewOptions progressHandle;
    /**
     * Stays null when the activity is not an ActivityCameraHost, yet showProgress and
     * onPictureTaken call methods on it.
     */
    private ActivityCameraHost host;
    private ExceptionHandlerActivity.TerminationHandler retryAction;

    /**
     * Calls disarm on any earlier handler before wrapping the new action, so at most one handler
     * built here is left undisarmed.
     */
    private final void setRetryAction(final Runnable action) {
        runRetryAction();
        retryAction = new ExceptionHandlerActivity.TerminationHandler(action);
    }

    /**
     * The field is not cleared, so a later call disarms the same handler again.
     */
    private final void runRetryAction() {
        if (retryAction != null) {
            retryAction.disarm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(TAG, this.getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);
        return rootView;
    }

    /**
     * readIntentExtras must come before initViews, because initViews reads previewMode to show or
     * hide the preview label.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof ActivityCameraHost) {
            host = (ActivityCameraHost) getActivity();
        }

        readIntentExtras();
        initViews();
        // The registered action only stops the camera, through resumeCamera.
        setRetryAction(new Runnable() {
            @Override
            public void run() {
                resumeCamera();
            }
        });
    }

    /**
     * Stops the camera if one is bound and starts nothing.
     */
    private void resumeCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a scan is uploading, the preview, the overlay and the progress are left as they
        // are, so returning mid-upload does not reopen the camera under the progress. The SHOW
        // event is sent only on this branch.
        if (!isUploading()) {
            if (null != progressHandle)
                progressHandle.close();
            startCamera();
            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        // Resets the retry budget on every resume, whether or not an upload is running.
        retriesLeft = MAX_RETRY_TIMES;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here is paired with startCamera in onResume.
        if (camera != null) {
            camera.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (camera != null) {
            camera.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Disarms the handler set in onActivityCreated before the fragment is torn down.
        runRetryAction();
        super.onDestroy();
    }

    /**
     * RxJava's subscribe observer reports itself disposed once the single succeeds or fails, so
     * this is true only while a scan is still in flight.
     */
    private boolean isUploading() {
        return uploadDisposable != null && !uploadDisposable.isDisposed();
    }

    public void goBack() {
        // Disposing the subscription cancels the pipeline, and its doFinally closes the progress.
        // startCamera then restarts the preview and hides the overlay, so back cancels the scan
        // rather than leaving the screen.
        if (isUploading()) {
            uploadDisposable.dispose();
            startCamera();
            if (null != progressHandle)
                progressHandle.close();
        } else if (ActivityUtils.isAlive(getActivity())) {
            // Where to go is picked in this order: a finish flag, then an explicit back class,
            // then ActivityHelper.handleBackRedirect, then the sender activity, and last the launcher. The
            // first match finishes this activity and returns.
            final Intent intent = getActivity().getIntent();
            // Without an intent, the three intent-based targets are skipped and the sender or
            // launcher fallback is used.
            if (intent != null) {
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                // The extra holds a Class object serialized into the intent; it is started with
                // the application context.
                final Class backTarget = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (backTarget != null) {
                    startActivity(new Intent(Globals.getInstance().getApplicationContext(), backTarget));
                    getActivity().finish();
                    return;
                }

                // When the helper reports that it handled back, this method returns without
                // calling finish itself.
                if (ActivityHelper.handleBackRedirect(getActivity())) {
                    return;
                }
            }
            // Fallback when no intent target applies: the sender activity if one was recorded,
            // otherwise the launcher. The activity finishes in both cases.
            if (SenderIntentHelper.hasSenderIntent(getActivity()) == true) {
                startActivity(SenderIntentHelper.createSenderIntent(getActivity()));
            } else {
                startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
            }
            getActivity().finish();
        }
    }

    private void showProgress() {
        // The progress session is taken only when permissions pass; the overlay and button changes
        // below run either way.
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            progressHandle =
                    (ViewOptions) host.acquireSession(0L, 0);
            progressHandle.setVisible(true);
            progressHandle.setAnchorView(CameraButtonsHelper.findView(getActivity(), R.id.cameraBackButton));
            // A back press on the progress runs goBack, which cancels the upload and restarts the
            // camera; the listener then returns false.
            progressHandle.setDialog(new w.dialogs.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    goBack();
                    return false;
                }
            });
        }
        shadowView.setVisibility(View.VISIBLE);
        showTransferring();
        shotButton.setClickable(false);
        // The shot button is made half transparent and unclickable so a second capture cannot
        // start during this one.
        shotButton.setAlpha((float) 0.5);
    }

    /**
     * Reverses the view changes of showProgress and also shows the back button; it does not close
     * the progress session.
     */
    private void hideShadow() {
        shadowView.setVisibility(View.GONE);
        hideTransferring();
        backButton.setVisibility(View.VISIBLE);
        shotButton.setClickable(true);
        shotButton.setAlpha((float) 1.0);
    }

    /**
     * The OK button does nothing itself. Any dismissal, by OK or otherwise, calls startCamera,
     * which restarts the preview and hides the overlay. With no live activity no dialog is shown,
     * so this path restarts nothing.
     */
    private void showErrorDialog(final int stringId) {
        if (ActivityUtils.isAlive(getActivity())) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .withDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setMessage(stringId)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startCamera();
                }
            });
            dialog.show();
        }
    }

    /**
     * A missing extra yields null for the strings and false for the preview flag.
     */
    private void readIntentExtras() {
        if (ActivityUtils.isAlive(getActivity())) {
            Intent intent = getActivity().getIntent();
            classId = intent.getStringExtra("c_id");
            revision = intent.getStringExtra("rev");
            classRevision = intent.getStringExtra("classRev");
            previewMode = intent.getBooleanExtra("preview", false);
        }
    }

    private void initViews() {
        // Bound as a BaseCamera here; the start paths later cast it to TextureViewCamera to set
        // the listener.
        camera = rootView.findViewById(R.id.ai_cam_camera_view);

        shotButton = rootView.findViewById(R.id.ai_cam_shot_button);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Without a controller the tap is ignored before any progress or overlay appears.
                if (camera == null || camera.getController() == null) {
                    return;
                }

                // The overlay goes up before the capture, so the button is already blocked while
                // the picture is taken.
                showProgress();

                new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();

                // A synchronous failure closes the progress and shows a dialog. Dismissing that
                // dialog restarts the camera and clears the overlay that showProgress put up.
                try {
                    camera.getController().takePicture(captureCallback);
                } catch (final Throwable e) {
                    Log.debug(TAG, "", e);
                    if (null != progressHandle)
                        progressHandle.close();
                    showErrorDialog(R.string.please_try_again);
                }
            }
        });

        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                goBack();
            }
        });

        shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        transferingText = rootView.findViewById(R.id.ai_cam_transfering_text);
        snapHintText = rootView.findViewById(R.id.ai_cam_snap_hint_text);
        topBarTitle = rootView.findViewById(R.id.ai_cam_top_bar_title);

        // Evaluated once here from the flag that readIntentExtras set.
        rootView.findViewById(R.id.ai_cam_preview_text).setVisibility(previewMode ? View.VISIBLE : View.GONE);
    }

    private void startCamera() {
        // Everything here, hideShadow included, is skipped without permissions, so an error dialog
        // dismissed without permission leaves the overlay up.
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            if (camera != null) {
                cameraListener = new BaseCamera.CameraLiveViewEventsListener() {
                    @Override
                    public void onStarted(BaseCamera camera) {
                        retriesLeft = MAX_RETRY_TIMES;
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Inside onError, camera is the fragment field; in onStarted the parameter
                        // hides it.
                        Log.debug(TAG, "", error);
                        if (camera != null) {
                            camera.stop();
                        }
                        // This listener does not touch the counter: its first failure just
                        // schedules startCameraWithRetry one second later, and that method counts
                        // its own failures.
                        AppContext.runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCameraWithRetry();
                            }
                        }, 1000L);
                    }

                    @Override
                    public void onStopped(BaseCamera camera) {

                    }
                };
                ((TextureViewCamera) camera).setCameraLiveViewEventsListener(cameraListener);
                try {
                    // start is called only when the camera is not already running, so a resume
                    // over a live preview starts nothing new.
                    if (!camera.isStarted()) {
                        camera.start(com.pf.cameraview.utils.CameraUtils.getCameraParameters(getActivity()));
                    }
                } catch (Throwable e1) {
                    Log.debug(TAG, "", e1);
                    if (cameraListener != null) {
                        // A synchronous start exception is sent to the same onError path as an
                        // asynchronous one, so both get the delayed retry.
                        cameraListener.onError(e1);
                    }
                }
            }
            // Runs even when no camera is bound or the start failed, so the shot button is
            // re-enabled in those cases too.
            hideShadow();
        }
    }

    /**
     * A static final int constant, so using it before its declaration still initializes this field
     * to 3.
     */
    private int retriesLeft = AiCamFragment.MAX_RETRY_TIMES;
    private static final int MAX_RETRY_TIMES = 3;

    /**
     * Unlike startCamera, this calls start without checking isStarted. Trace from a full budget of
     * 3: startCamera fails, then retries run with the counter going 3 to 2, 2 to 1 and 1 to 0, and
     * the dialog appears after four attempts in all.
     */
    private void startCameraWithRetry() {
        if (PermissionChecker.forActivity(getActivity()).pass() && camera != null) {
            cameraListener = new BaseCamera.CameraLiveViewEventsListener() {
                @Override
                public void onStarted(BaseCamera camera) {
                    retriesLeft = MAX_RETRY_TIMES;
                }

                @Override
                public void onError(Throwable error) {
                    Log.debug(TAG, "", error);
                    if (camera != null) {
                        camera.stop();
                    }
                    // Only onStarted or onResume refills the counter. After the dialog,
                    // startCamera's next failure leads to one retry that takes the counter to -1
                    // and shows the dialog again.
                    retriesLeft--;
                    if (retriesLeft > 0) {
                        AppContext.runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCameraWithRetry();
                            }
                        }, 1000L);
                    } else {
                        // When the activity is gone, retrying just stops and no dialog is shown.
                        if (ActivityUtils.isAlive(getActivity())) {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .withDefaultStyle()
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setMessage(R.string.camera_take_picture_time_out)
                                    .create();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissal goes back through startCamera and its non-counting
                                    // listener instead of retrying directly.
                                    startCamera();
                                }
                            });
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onStopped(BaseCamera camera) {
                }
            };
            ((TextureViewCamera) camera).setCameraLiveViewEventsListener(cameraListener);
            try {
                camera.start(com.pf.cameraview.utils.CameraUtils.getCameraParameters(getActivity()));
            } catch (Throwable e1) {
                Log.debug(TAG, "", e1);
                if (cameraListener != null) {
                    cameraListener.onError(e1);
                }
            }
        }
    }

    // Downsamples the picture, then scales it so that its shorter side is 256 px.
    private Bitmap decodeScaledBitmap(final byte[] data) {
        // This first pass reads only the dimensions into outWidth and outHeight; no pixels are
        // allocated.
        final BitmapFactory.Options imageDimensionsOption = new BitmapFactory.Options();
        imageDimensionsOption.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, imageDimensionsOption);

        final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        int width = imageDimensionsOption.outWidth;
        int height = imageDimensionsOption.outHeight;
        int inSampleSize = 1;

        // Halves while both halves stay at least 256. For 4000x3000: 2000x1500 at 2, 1000x750 at
        // 4, 500x375 at 8, then 250 is below 256, so inSampleSize is 8.
        while (true) {
            if (width / 2 < 256 || height / 2 < 256) {
                break;
            }
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }

        // A mutable ARGB_8888 bitmap is requested at that sample size, about 500x375 in the
        // example above.
        imageOptions.inMutable = true;
        imageOptions.inSampleSize = inSampleSize;
        imageOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, imageOptions);
        int outputWidth = 256;
        int outputHeight = 256;
        // The aspect ratio uses the full-size dimensions, not the sampled ones, and integer
        // division truncates. 4000x3000 gives 256*4000/3000 = 341, so 341x256; a square takes the
        // else branch and gives 256x256.
        if (imageDimensionsOption.outWidth > imageDimensionsOption.outHeight) {
            outputWidth = 256 * imageDimensionsOption.outWidth / imageDimensionsOption.outHeight;
        } else {
            outputHeight = 256 * imageDimensionsOption.outHeight / imageDimensionsOption.outWidth;
        }
        return Bitmap.createScaledBitmap(tempBitmap, outputWidth, outputHeight, true);
    }

    /**
     * Fades in the transferring text and hides the snap hint; hideTransferring does the reverse.
     */
    private void showTransferring() {
        Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferingText.startAnimation(in);
        transferingText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    private void hideTransferring() {
        transferingText.setVisibility(View.GONE);
        // Fades the hint in again, using the same fade-in animation as showTransferring.
        Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(in);
        snapHintText.setVisibility(View.VISIBLE);
    }

    private static final String TAG = "AiCamFragment";

    /**
     * Set as a field initializer, so the shot button's takePicture call always uses this callback.
     */
    private PictureCallback captureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data) {
            // With no live activity the picture data is dropped and no upload starts.
            if (ActivityUtils.isAlive(getActivity())) {
                // No subscribeOn is applied, so the decode and rotate step runs on the thread that
                // subscribes here. After that, the chain pairs the bitmap with the default export
                // option for saveToFile, uploads the saved file, and hops to the main thread
                // before the results are handled.
                uploadDisposable = Single
                        .fromCallable(new Callable<Bitmap>() {
                            @Override
                            public Bitmap call() throws Exception {
                                final Bitmap originalBitmap = decodeScaledBitmap(data);
                                final Matrix matrix = new Matrix();
                                // Android's positive angle turns the image clockwise, so a 341x256
                                // result becomes 256x341.
                                matrix.postRotate(90);
                                return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                            }
                        })
                        .map(new io.reactivex.functions.Function<Bitmap, Pair<Bitmap, Exporter.ExportOption>>() {
                            @Override
                            public Pair<Bitmap, Exporter.ExportOption> apply(Bitmap bitmap) throws Exception {
                                return Pair.create(bitmap, Exporter.ExportOption.DEFAULT);
                            }
                        })
                        .flatMap(Globals.getInstance().getExportHelper().saveToFile)
                        .flatMap(new io.reactivex.functions.Function<File, SingleSource<? extends LookDetection>>() {
                            @Override
                            public SingleSource<? extends LookDetection> apply(final File file) throws Exception {
                                // The preview is stopped only after the file has been written,
                                // just before the upload.
                                camera.stop();
                                final NetworkFile.UploadFile requestFile = NetworkFile.prepareUpload(file.getAbsolutePath(), (FileMetadata) null);
                                if (requestFile == null) {
                                    // The error reaches the error consumer, which shows the retry
                                    // or network dialog.
                                    return Single.error(new IOException("Prepare file for uploading failed!"));
                                }

                                // Deletes the temporary file once the request ends, whatever the
                                // outcome. The deletion notice is sent only when delete succeeds,
                                // and any throwable is swallowed so cleanup cannot replace the
                                // request's result.
                                final io.reactivex.functions.Action onFinally = new io.reactivex.functions.Action() {
                                    @Override
                                    public void run() throws Exception {
                                        try {
                                            final String path = file.getAbsolutePath();
                                            if (file.delete()) {
                                                Exporter.notifyFileDeleted(path);
                                            }
                                        } catch (final Throwable t) {
                                        }
                                    }
                                };
                                // The request runs through the shared network task manager on
                                // RxJava's io scheduler.
                                return RequestBuilderHelper.buildAiScanRequest(classId, revision, classRevision, requestFile)
                                        .execute(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
                                        .doFinally(onFinally);
                            }
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                // On success or error this runs on the main thread because of the
                                // observeOn above; on dispose it runs inside the caller of
                                // dispose.
                                if (null != progressHandle)
                                    progressHandle.close();
                            }
                        })
                        .subscribe(new io.reactivex.functions.Consumer<LookDetection>() {
                            @Override
                            public void accept(LookDetection response) throws Exception {
                                if (PermissionChecker.forActivity(getActivity()).pass()) {
                                    // The first-use flag is cleared for any response once
                                    // permissions pass, including one that matches nothing.
                                    PreferenceHelper.setAiCamFirstUse(false);
                                    // Re-creates the current activity with the same extras and is
                                    // stored as BACK_TARGET_INTENT, so the live camera can come
                                    // back to this screen.
                                    Intent intent = new Intent(AppContext.getContext(), getActivity().getClass());
                                    intent.putExtra("preview", previewMode);
                                    ActivityHelper.putExtra(intent, "c_id", classId);
                                    ActivityHelper.putExtra(intent, "rev", revision);
                                    ActivityHelper.putExtra(intent, "classRev", classRevision);

                                    Intent returnIntent = new Intent(AppContext.getContext(), LiveCameraActivity.class);
                                    returnIntent.putExtra(getString(R.string.BACK_TARGET_INTENT), intent);
                                    // A look guid takes priority. A SKU needs both a type and a
                                    // guid; the item guid and pattern id are passed along even
                                    // when they are empty.
                                    if (!TextUtils.isEmpty(response.lookGuid)) {
                                        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                                        new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                                        ActivityHelper.putExtra(returnIntent, "extra_look_guid", response.lookGuid);
                                        ActivityHelper.startActivity(getActivity(), returnIntent);
                                        // Passing 0 and 0 turns off the activity transition
                                        // animation.
                                        getActivity().overridePendingTransition(0, 0);
                                    } else if (!TextUtils.isEmpty(response.skuType) && !TextUtils.isEmpty(response.skuGuid)) {
                                        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                                        new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                                        ActivityHelper.putExtra(returnIntent, "SkuType", response.skuType);
                                        ActivityHelper.putExtra(returnIntent, "SkuGuid", response.skuGuid);
                                        ActivityHelper.putExtra(returnIntent, "SkuItemGuid", response.skuItemGuid);
                                        ActivityHelper.putExtra(returnIntent, "PatternGuid", response.patternId);
                                        // The SKU guid is added to SkuUnit's white list before the
                                        // live camera opens.
                                        SkuUnit.addToWhiteList(response.skuGuid);
                                        ActivityHelper.startActivity(getActivity(), returnIntent);
                                        getActivity().overridePendingTransition(0, 0);
                                    } else {
                                        // A response with neither a look nor a SKU is treated as a
                                        // failed scan; dismissing the dialog restarts the camera.
                                        showErrorDialog(R.string.please_try_again);
                                    }
                                }
                            }
                        }, new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.debug(TAG, "", throwable);
                                // Network availability is checked when the error arrives, so an
                                // offline device gets the network message rather than the retry
                                // message.
                                showErrorDialog(YMKNetworkAPI.isNetworkAvailable() ? R.string.please_try_again : R.string.network_not_available);
                            }
                        });
                // The same subscription is also given to the host through addDisposable.
                host.addDisposable(uploadDisposable);

            }
        }

        // No shutter feedback is given; the overlay is already up from showProgress.
        @Override
        public void onShutter() {

        }

        @Override
        public void onRawPictureTaken(byte[] data) {
        }
    };
}
