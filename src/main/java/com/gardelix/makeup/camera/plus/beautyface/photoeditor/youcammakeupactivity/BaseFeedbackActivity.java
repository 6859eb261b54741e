/*
 * Base screen for the feedback activities. onCreate runs prepareState, then inflates
 * getLayoutResId, then initViews and initListeners, so views exist only from initViews on. On
 * resume it sends a settings SHOW event, clears the paused-activity name in Globals, then calls
 * onResumeHook. On pause it stores getScreenName there, and onDestroy calls onDestroyHook before
 * super. A back press is tracked from key down to key up and, with no fragment on the back stack,
 * ends in goBack, the same path closeClickListener takes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSettingEvent;

import java.util.Collections;

abstract class BaseFeedbackActivity extends BaseFragmentActivity {
    /**
     * Both listeners are built once per instance, so subclasses can attach the same object to any
     * view; the clicked View is not used by either handler.
     */
    final View.OnClickListener closeClickListener = BaseFeedbackActivity.this::onCloseClick;
    final View.OnClickListener feedbackClickListener = BaseFeedbackActivity.this::openFeedbackEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        this.prepareState();
        setContentView(getLayoutResId());
        this.initViews();
        this.initListeners();
    }

    protected void prepareState() {
    }

    protected abstract int getLayoutResId();

    protected void initViews() {
    }

    protected void initListeners() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        final YMKSettingEvent.Builder builder = new YMKSettingEvent.Builder(YMKSettingEvent.Operation.SHOW);
        builder.send();
        Globals.getInstance().setPausedActivityName(null);
        this.onResumeHook();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedActivityName(this.getScreenName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.onDestroyHook();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is tracked and consumed. Auto-repeats fall
        // through to super, so holding the key does not start new gestures.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Closes only for a tracked, uncancelled press with an empty fragment back stack.
        // Otherwise super handles the key, so a shown fragment is popped instead of the screen
        // closing.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            this.onCloseClick(null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    abstract protected String getScreenName();

    protected void onResumeHook() {
    }

    protected void onDestroyHook() {
    }

    private void onCloseClick(final View v) {
        this.goBack();
    }


    private void openFeedbackEditor(final View v) {
        NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        // Without a feedback config the click does nothing at all, with no message shown.
        if (config == null) {
            return;
        }
        // Attachments are replaced with an empty list before the editor opens, so it starts with
        // no files.
        config.attachmentPath = Collections.emptyList();
        Intents.startEditFeedbackActivity(BaseFeedbackActivity.this, 0, config);
    }
}
