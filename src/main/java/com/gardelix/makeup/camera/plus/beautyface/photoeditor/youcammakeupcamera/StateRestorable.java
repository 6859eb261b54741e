/*
 * Contract for an object that restores its state from a Bundle.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.os.Bundle;

public interface StateRestorable {
    void restoreState(Bundle bundle);
}
