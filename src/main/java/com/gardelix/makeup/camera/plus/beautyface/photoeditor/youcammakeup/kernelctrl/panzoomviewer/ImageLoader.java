package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer;

import android.graphics.Bitmap;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;

/**
 * Fetches the image buffers the viewer shows: the current view from the view engine, the original
 * from the photo's edit history.
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    /** The buffers of the edited image: the current (edited) view and the original. */
    public enum BufferName {
        curView, original
    }

    public static final class LoadOptions {
        /** Fit the image into the view again instead of keeping the current pan and zoom. */
        public boolean resetZoom;
    }

    /** The bitmap of the current image's buffer, or null when there is none. */
    static Bitmap load(BufferName name) {
        long imageId = StatusManager.getInstance().getImageId();
        EngineImageInput input = name == BufferName.original
                ? StatusManager.getInstance().getCurrentImageState().getOriginalStep()
                : ViewEngine.getInstance().getImage(imageId);
        if (input == null || input.isEmpty()) {
            return null;
        }
        return input.getBitmap();
    }
}
