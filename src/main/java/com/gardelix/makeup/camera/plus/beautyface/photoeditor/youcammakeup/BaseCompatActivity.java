/*
 * Adds goBack on top of RatePromptActivity, reusing its tryFinishActivity rule for leaving a page.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

/**
 * The activity the app's pages are built on: the rate prompt's finishing rules plus going back.
 */
public class BaseCompatActivity extends RatePromptActivity {

    /** Leaves the page the way the back button does: finished unless it is the task's root and stays. */
    public void goBack() {
        tryFinishActivity();
    }
}
