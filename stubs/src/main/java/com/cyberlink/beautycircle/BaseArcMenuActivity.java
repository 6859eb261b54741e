// Replaces the BeautyCircle tabbed activity with the arc "add" menu: an AppCompat activity with an add button over its tabs and a demo-server notice.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import com.cyberlink.beautycircle.controller.fragment.ArcMenuFragment;
import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.model.BCTileImage;
import com.perfectcorp.model.Model;

public class BaseArcMenuActivity extends BaseActivity {
    /** A page shown in one of the activity's tabs. */
    public interface TabPage {
    }

    /** Set when the tabs should apply new settings the next time they show. */
    protected static boolean needToApply;

    /** The tab page that hosts the arc menu. */
    protected ArcMenuFragment discoverPage;
    /** The notice shown while a test server is in use. */
    protected TextView exclusiveMediaButtons;
    protected TextView cameraMediaButtons;
    protected boolean showDemoNotice = true;
    private View arcMenu;
    private boolean arcMenuVisible = true;
    private boolean arcMenuEnabled = true;
    private Bundle listMode;

    /** Adds the arc menu's button over the content. */
    protected void initArcMenu(Bundle savedInstanceState) {
        if (arcMenu != null) {
            return;
        }
        ImageButton button = new ImageButton(this);
        button.setImageResource(android.R.drawable.ic_input_add);
        button.setOnClickListener(v -> onArcMenuClick());
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) {
            ViewGroup.LayoutParams params = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            content.addView(button, params);
        }
        arcMenu = button;
        updateArcMenu();
    }

    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }

    /** The arc menu opens the BeautyCircle post page. */
    protected void onArcMenuClick() {
        Intents.startPostWithImage(this, null);
    }

    protected void releaseArcMenu() {
        if (arcMenu != null && arcMenu.getParent() instanceof ViewGroup) {
            ((ViewGroup) arcMenu.getParent()).removeView(arcMenu);
        }
        arcMenu = null;
    }

    protected void setArcMenuVisible(boolean visible) {
        arcMenuVisible = visible;
        updateArcMenu();
    }

    protected void setArcMenuEnabled(boolean enabled) {
        arcMenuEnabled = enabled;
        updateArcMenu();
    }

    /** Shows the arc menu when it is enabled and visible, and the demo notice when wanted. */
    protected void updateArcMenu() {
        if (arcMenu != null) {
            arcMenu.setVisibility(arcMenuEnabled && arcMenuVisible ? View.VISIBLE : View.GONE);
        }
        if (exclusiveMediaButtons != null) {
            exclusiveMediaButtons.setVisibility(showDemoNotice && BcLib.isDebugMode() ? View.VISIBLE : View.GONE);
        }
    }

    /** Called when another tab page was selected. */
    protected void onPageSelected(int index) {
        updateArcMenu();
    }

    /** Keeps which list the profile page should show. */
    protected void applyListMode(Bundle mode) {
        listMode = mode;
    }

    protected Bundle getListMode() {
        return listMode;
    }

    /** Takes a post the post page returned. */
    protected void handlePostResult(Activity activity, Intent data) {
        if (data != null && data.hasExtra("ShareInPost")) {
            BCTileImage.setSharedPost(Model.fromJson(Post.class, data.getStringExtra("ShareInPost")));
        }
    }

    public TabFragment getCurrentFragment() {
        return null;
    }
}
