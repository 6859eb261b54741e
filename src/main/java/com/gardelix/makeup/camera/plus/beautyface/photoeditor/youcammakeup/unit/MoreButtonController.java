/*
 * Wires the more button found in a given parent view. On construction it shows a small new-item
 * badge when LoadingState reports new items for the category of the given beauty mode. A click
 * forwards to an optional listener and then hides that badge. The button's own visibility is
 * controlled separately through setVisibility.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.LoadingState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.MoreMakeupActivity;
import com.pf.ymk.model.BeautyMode;

public class MoreButtonController {
    private final View moreButtonView;
    private final View newIconView;

    private boolean visible;
    private View.OnClickListener clickListener;

    /**
     * Expects parenetView to contain R.id.moreButtonView, and that view to contain the badge view;
     * the first lookup is used at once, so a missing button view fails here with a null
     * dereference.
     */
    public MoreButtonController(View parenetView, BeautyMode mode) {
        moreButtonView = parenetView.findViewById(R.id.moreButtonView);
        newIconView = moreButtonView.findViewById(R.id.panel_beautify_template_new_icon);
        updateVisibility(mode);
        moreButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
                // The badge is cleared after the listener runs and stays hidden for this
                // controller's lifetime, since updateVisibility is only called from the
                // constructor.
                visible = false;
                updateNewIcon();
            }

        });
    }

    private void updateVisibility(BeautyMode mode) {
        visible = LoadingState.hasNewItems(MoreMakeupActivity.MAKEUP_TYPE, CategoryType.fromBeautyMode(mode));
        updateNewIcon();
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setVisibility(int visibility) {
        moreButtonView.setVisibility(visibility);
    }

    private void updateNewIcon() {
        // INVISIBLE rather than GONE keeps the badge's space in the layout when it is hidden.
        newIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}
