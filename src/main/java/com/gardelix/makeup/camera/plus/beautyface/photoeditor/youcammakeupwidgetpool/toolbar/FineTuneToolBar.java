/*
 * Non-instantiable holder for FineTuneTabType; the private constructor blocks instances, and the
 * enum has only NONE.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

/** Fine-tune tool of the editor; image states record which of its tabs produced them. */
public final class FineTuneToolBar {

    private FineTuneToolBar() {
    }

    /** The fine-tune tab a state was made on; NONE for states made elsewhere. */
    public enum FineTuneTabType {
        NONE
    }
}
