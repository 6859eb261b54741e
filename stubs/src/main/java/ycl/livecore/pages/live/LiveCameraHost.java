// Replaces the live-stream library's hook for a page that can switch to the try-on camera.
package ycl.livecore.pages.live;

import android.content.Intent;

public interface LiveCameraHost {
    void enterCameraMode(Intent intent);

    void exitCartMode();
}
