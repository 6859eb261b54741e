/*
 * Returns the drawable id for the default look thumbnail: the yellow variant when the flavor name
 * is "yellow" in any letter case, and the plain one otherwise.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.Flavor;

public class LookThumbProvider {
    public static int getLookThumbResId() {
        if ( Flavor.getFlavorName().equalsIgnoreCase("yellow") ) {
            return R.drawable.look_thumb_00_yellow;
        } else {
            return R.drawable.look_thumb_00;
        }
    }
}
