// Stand-in for the native skin-care engine's check callback.
package com.pf.makeupcam.camera.acne;

import com.pf.makeupcam.camera.SkinCare;

public interface SkinCareCheckListener {
    void onSkinCareCheck(SkinCare.SkinCareCheckResult result, float tiltAngle);
}
