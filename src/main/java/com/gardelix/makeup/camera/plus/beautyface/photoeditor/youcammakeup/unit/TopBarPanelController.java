/*
 * Drives the activity's top bar fragment as a panel. It registers itself as the fragment's
 * callback and hides the bar on creation. resetTopBar shows the bar again with a fixed title and
 * mode. Only the left button does anything, running the close listener on the UI thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

public final class TopBarPanelController implements TopBarFragment.TopBarCallback {
    private final FragmentActivity activity;
    private final TopBarFragment topBar;

    private Runnable closeListener;

    public TopBarPanelController(FragmentActivity activity) {
        this.activity = activity;
        topBar = (TopBarFragment)activity.getSupportFragmentManager().findFragmentById(R.id.fragment_topbar_panel);
        setPanelVisible(true);
        // The registration stays in place until unregisterListener is called.
        topBar.registerCallback(this);
    }

    // Note: true hides the panel, false shows it.
    public void setPanelVisible(boolean visible) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null && topBar != null) {
            if (visible) {
                // commitAllowingStateLoss lets this run after the activity state is saved, at the
                // cost that the change may be lost if that state is restored.
                fm.beginTransaction().hide(topBar).commitAllowingStateLoss();
            } else {
                fm.beginTransaction().show(topBar).commitAllowingStateLoss();
            }
        }
    }

    public void resetTopBar() {
        topBar.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        topBar.setMode(2);
        topBar.reset();
        topBar.showTitleEditor(false);
        // Passing false shows the bar after it has been reset.
        setPanelVisible(false);
    }

    public void setTopBarTitle(String title) {
        topBar.setTitle("");
        topBar.setupButtons(Integer.MIN_VALUE, TopBarFragment.ButtonType.DEFAULT, 0, 0);
        EditText editText = (EditText)topBar.showTitleEditor(true);
        topBar.setTitleEditorText(title);
        // The title appears in the editor, which is then disabled so it cannot be edited.
        disableEditText(editText);
    }

    public void showAppName(boolean show) {
        if (show) {
            // false leaves the current title as it is.
            topBar.setTitle(ResourceUtils.getString(R.string.app_name));
        }
    }

    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
    }

    public void setCloseListener(Runnable listener) {
        closeListener = listener;
    }

    public void unregisterListener() {
        topBar.unregisterCallback(this);
    }

    @Override
    public void onRightBtnClick(View view) {

    }

    @Override
    public void onExpandStateChange(View view, boolean isExpanded) {
    }

    @Override
    public void onRightSubBtnClick(View view) {

    }

    @Override
    public void onLeftBtnClick() {
        if (closeListener != null) {
            // The close listener is run through AppContext.runOnUiThread; with no listener set,
            // the click does nothing.
            AppContext.runOnUiThread(closeListener);
        }
    }

    @Override
    public void onLeftSubBtnClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onTitleChange(String title) {
    }

    @Override
    public String getTitle(String defaultTitle) {
        // Returns null whatever default is passed.
        return null;
    }
}
