/*
 * Runs the acne camera inside its host activity. After the activity is created, it builds an
 * AcneCameraCtrl over the inflated view's GL camera view, starts it and registers it as the
 * surface holder callback. Resume, pause, destroy, back and new-intent calls are passed to that
 * controller when it exists. When the controller reports that the user is leaving, finishCallback
 * disarms the termination handler and uses the activity's intent extras to pick where to go next.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleSetup;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExceptionHandlerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.makeupcam.camera.GPUImageCameraView;

public class AcneCamFragment extends Fragment {

    private View rootView;

    private AcneCameraCtrl cameraCtrl;

    private ExceptionHandlerActivity.TerminationHandler exceptionHandler;

    private GPUImageCameraView cameraView;

    /**
     * Chooses the exit route in this order: finish when BACK_TARGET_FINISH is true; else open the
     * class in BACK_TARGET_CLASS and finish; else stop if ActivityHelper handled a redirect;
     * otherwise open the sender intent if there is one, or else the launcher, and finish. A null
     * intent skips straight to the sender-or-launcher step.
     */
    private final AcneCameraCtrl.ImageReadyListener finishCallback =
            new AcneCameraCtrl.ImageReadyListener() {
                @Override
                public void onBack() {
                    clearExceptionHandler();
                    // The fragment may already be detached when the controller calls back, and
                    // then there is no activity to start from or finish.
                    if (getActivity() == null) {
                        return;
                    }

                    final Intent intent = getActivity().getIntent();
                    if (intent != null) {
                        if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                            getActivity().finish();
                            return;
                        } else {
                            final Class cls = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                            if (cls != null) {
                                final Intent mainIntent = new Intent(Globals.getInstance().getApplicationContext(), cls);
                                startActivity(mainIntent);
                                getActivity().finish();
                                return;
                            } else if (ActivityHelper.handleBackRedirect(getActivity())){
                                return;
                            }
                        }
                    }

                    if (SenderIntentHelper.hasSenderIntent(getActivity())) {
                        startActivity(SenderIntentHelper.createSenderIntent(getActivity()));
                    } else {
                        final Intent mainIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                        startActivity(mainIntent);
                    }
                    getActivity().finish();
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraCtrl != null) {
            cameraCtrl.resume();
        }
        // Marks this page as the current image path while the camera is in front. onPause records
        // the same name as the paused activity.
        StatusManager.getInstance().setImagePath("acneCamPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraCtrl != null) {
            cameraCtrl.pause();
        }
        Globals.getInstance().setPausedActivityName("acneCamPage");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BeautyCircleSetup.initialize();
        BeautifierManager.getInstance();

        // The runnable reads cameraCtrl when it runs, not now, so it stops the controller created
        // just below.
        runGuarded(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);

        // The host activity must implement ActivityCameraHost, or this cast throws
        // ClassCastException.
        cameraCtrl = new AcneCameraCtrl(getActivity(),
                                           (ActivityCameraHost) getActivity(),
                                           rootView,
                                           cameraView,
                                           finishCallback);
        cameraCtrl.start();
        // Registering the controller as the surface holder callback lets it receive the view's
        // surface created, changed and destroyed events.
        cameraView.getHolder().addCallback(cameraCtrl);
    }

    /**
     * Replaces any earlier handler: the old one is disarmed before a new TerminationHandler
     * wrapping the runnable is stored.
     */
    protected final void runGuarded(Runnable runnable) {
        clearExceptionHandler();
        exceptionHandler = new ExceptionHandlerActivity.TerminationHandler(runnable);
    }

    protected final void clearExceptionHandler() {
        if (exceptionHandler != null) {
            exceptionHandler.disarm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraCtrl != null) {
            cameraCtrl.destroy();
        }
    }

    /**
     * Returns false when no controller exists; otherwise returns the controller's onBackPressed
     * result.
     */
    public boolean isCameraReady() {
        return cameraCtrl != null && cameraCtrl.onBackPressed();
    }

    /**
     * Does nothing until onActivityCreated has built the controller.
     */
    public void handleIntent(final Intent intent) {
        if (cameraCtrl != null)
            cameraCtrl.handleIntent(intent);
    }
}
