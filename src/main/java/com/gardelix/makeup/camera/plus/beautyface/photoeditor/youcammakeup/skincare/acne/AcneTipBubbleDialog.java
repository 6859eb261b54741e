/*
 * Shows a tip bubble placed relative to a point passed in by the caller, with a background view
 * that closes the dialog on tap.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.ResourceUtils;

import w.dialogs.BaseDialog;

public class AcneTipBubbleDialog extends BaseDialog {
    private final int anchorX, anchorY;
    private final int bubbleHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t128dp);
    private final int indicatorOffset = ResourceUtils.getDimensionPixelSize(R.dimen.t39dp);
    private View tipBubble, tipBubbleIndicator, tipBubbleBackground;

    public AcneTipBubbleDialog(Activity activity, int anchorX, int anchorY) {
        super(activity, R.layout.dialog_acne_gea_tip_bubble);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipBubble = findViewById(R.id.tipBubble);
        // Moves the bubble up from the anchor's y by its height; for example, anchorY 900 and a
        // 300-pixel height give translationY 600.
        tipBubble.setTranslationY(anchorY - bubbleHeight);
        tipBubbleIndicator = findViewById(R.id.tipBubbleIndicator);
        // The indicator's x translation is anchorX minus a fixed offset, for example 540 - 117 =
        // 423 pixels.
        tipBubbleIndicator.setTranslationX(anchorX - indicatorOffset);
        tipBubbleBackground = findViewById(R.id.tipBubbleBackground);
        tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
    }
}
