// Stand-in for the CL real-time-communication call screen: the same call that never connects as
// VideoConsultationUIControl (no call server can be reached).
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;

/** The call screen used when the consultation runs over the CL real-time channel. */
public class ClrtcUIControl extends VideoConsultationUIControl {
    /**
     * The constructor is package-private, so only code in this package can create the screen; it
     * adds nothing to the parent, so every call state and message path is the parent's.
     */
    ClrtcUIControl(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
    }
}
