/*
 * Sets the shared ad-environment flags from the running package name and the build type.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.AppContext;
import com.pfAD.PFADEnvironment;

public class AdEnvironment extends PFADEnvironment {
    public static void setup() {
        // Any package name other than this one marks the app as repackaged.
        isRepackaged = !"com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup".equals(Globals.getInstance().getPackageName());
        isDebug = AppContext.isDebugBuild();
    }
}
