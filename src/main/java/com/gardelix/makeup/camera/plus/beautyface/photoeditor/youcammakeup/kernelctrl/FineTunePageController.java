/*
 * Holds only an enum of the fine-tune page events open, apply and close; it has no instances
 * outside itself.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

/**
 * What happened on the fine-tune page of the editor.
 */
public final class FineTunePageController {

    public enum Source {
        OPEN, APPLY, CLOSE
    }

    private FineTunePageController() {
    }
}
