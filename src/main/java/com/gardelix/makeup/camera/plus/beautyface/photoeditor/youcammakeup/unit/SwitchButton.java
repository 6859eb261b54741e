/*
 * Wraps the switchBtn view as a toggle: each click passes the opposite of its activated state to
 * onToggle, which subclasses override, and then flips that state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

abstract public class SwitchButton {
    private View switchView;

    protected void onToggle(boolean newState) {

    }

    public SwitchButton(View root) {
        switchView = root.findViewById(R.id.switchBtn);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onToggle runs before the flip, so the view still shows the old state during the
                // callback.
                SwitchButton.this.onToggle(!v.isActivated());
                switchView.setActivated(!v.isActivated());
            }
        });
    }

    public void setButtonClickable(boolean newState) {
        switchView.setClickable(newState);
    }

    public void setButtonActivated(boolean activated) {
        switchView.setActivated(activated);
    }

}
