package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

/**
 * The photo editor opened for an outside app (a shared or picked image). Leaving it tells the
 * caller the edit was not returned.
 */
public class EditViewActivityForIntent extends EditViewActivity {

    @Override
    protected void performBack() {
        setResult(RESULT_CANCELED);
        super.performBack();
    }
}
