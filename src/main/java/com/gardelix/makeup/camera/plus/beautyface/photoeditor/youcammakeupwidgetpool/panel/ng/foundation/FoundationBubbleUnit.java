/*
 * Drives the cushion extras of the foundation panel: a cushion image, a bouncing play button and a
 * bubble with a one-time hint. update decides from the SKU's vendor whether the cushion shows.
 * Showing it hides the bubble and starts the play button jumping. A click on the play button, or
 * on the cushion while the play button is up, opens the bubble, and onBubbleIdle swaps it back for
 * the play button. The cushion's visibility gates showCushion and onBubbleIdle, and release
 * flushes a pending hint timer before notifying the panel.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.foundation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.Log;

final class FoundationBubbleUnit
{
    private final FoundationPanel panel;
    private final FoundationBubbleView bubbleView;
    private final ImageView cushionView;
    private final Animation jumpAnimation;
    private final View playView;

    /**
     * Maps a cushion SKU id to its drawable. An unknown id is logged and falls back to the second
     * case's drawable, and a null id throws NullPointerException from the string switch.
     */
    static int getCushionDrawable(final String sku)
    {
        final int cushionDrawable;
        switch (sku)
        {
        case "LAN_20150611_FD_01":
            cushionDrawable = R.drawable.bb_cushion_ad;
            break;
        case "LAN_20150611_FD_02":
            cushionDrawable = R.drawable.bb_cushion_pc;
            break;
        default:
            Log.debug("FoundationBubbleUnit", "Unknown SkuID: " + sku);
            cushionDrawable = R.drawable.bb_cushion_pc;
            break;
        }
        return cushionDrawable;
    }

    /**
     * True when the vendor equals a fixed name, ignoring case; a null vendor gives false.
     */
    static boolean isCushionBrand(final SkuMetadata metadata)
    {
        return "Laneige".equalsIgnoreCase(metadata.getVendor());
    }

    private final CameraButtonsHelper buttonsHelper;
    private static final String HAS_SHOWN_CUSHION_GUIDE = "HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE";

    FoundationBubbleUnit(final FoundationPanel panel)
    {
        this.panel = panel;

        bubbleView = (FoundationBubbleView)panel.findChildView(R.id.foundation_bubble);
        bubbleView.unit = this;
        cushionView = (ImageView)panel.findChildView(R.id.foundation_cushion);

        jumpAnimation = AnimationUtils.loadAnimation(panel.getActivity(), R.anim.foundation_jump_up);
        playView = panel.findChildView(R.id.foundation_cushion_play);
        // cushionClickListener is a field initializer, so it has already run when the constructor
        // body executes and is non-null here.
        playView.setOnClickListener(cushionClickListener);

        buttonsHelper = CameraButtonsHelper.of(panel, Integer.valueOf(R.id.foundation_bubble_hint_image), Integer.valueOf(R.id.foundation_bubble_hint_text));

        // Everything starts hidden until update shows the cushion.
        hideAll();
    }

    /**
     * Pending hide of the guide hint; it is non-null only between showGuideOnce and the hint's
     * timeout.
     */
    private Runnable idleRunnable;

    void release()
    {
        if (idleRunnable != null)
        {
            // The timed hide is cancelled and run at once, so the hint is hidden and idleRunnable
            // cleared before the panel is told.
            bubbleView.callbackHost.removeCallbacks(idleRunnable);
            idleRunnable.run();
        }

        panel.onUnitReleased();
    }

    void onBubbleIdle()
    {
        // An idle bubble gives way to the play button only while the cushion is showing.
        if (!isCushionVisible())
        {
            return;
        }

        Log.trace("FoundationBubbleUnit", "onBubbleIdle");
        hideBubbleShowPlay();
    }

    private boolean isCushionVisible()
    {
        return cushionView.getVisibility() == View.VISIBLE;
    }

    private void showCushion()
    {
        // Returning here keeps a repeated update for a cushion SKU from restarting the jump
        // animation.
        if (isCushionVisible())
        {
            return;
        }

        cushionView.setVisibility(View.VISIBLE);
        hideBubbleShowPlay();
    }

    void hideAll()
    {
        bubbleView.setVisibility(View.GONE);
        cushionView.setVisibility(View.GONE);
        setPlayVisible(false);
    }

    private void showBubble()
    {
        showGuideOnce();

        bubbleView.setVisibility(View.VISIBLE);
        setPlayVisible(false);
    }

    private void hideBubbleShowPlay()
    {
        bubbleView.setVisibility(View.GONE);
        setPlayVisible(true);
    }

    private void setPlayVisible(final boolean visible)
    {
        if (visible)
        {
            // The cushion opens the bubble only while the play button is up; the branch below
            // detaches that listener again.
            playView.startAnimation(jumpAnimation);
            playView.setVisibility(View.VISIBLE);
            cushionView.setOnClickListener(cushionClickListener);
        }
        else
        {
            playView.clearAnimation();
            playView.setVisibility(View.GONE);
            cushionView.setOnClickListener(null);
        }
    }

    void update(final SkuMetadata metadata)
    {
        if (isCushionBrand(metadata))
        {
            // The image is replaced even when showCushion then returns early because the cushion
            // is already visible.
            cushionView.setImageResource(getCushionDrawable(metadata.getSkuId()));
            showCushion();
        }
        else
        {
            hideAll();
        }
    }

    private final View.OnClickListener cushionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            showBubble();
        }
    };

    private void showGuideOnce()
    {
        if (PreferenceHelper.getBoolean(HAS_SHOWN_CUSHION_GUIDE, false))
        {
            return;
        }

        buttonsHelper.show();

        idleRunnable = new Runnable()
        {
            @Override
            public void run()
            {
            idleRunnable = null;
            buttonsHelper.hide();
            }
        };

        bubbleView.callbackHost.postDelayed(idleRunnable, 2000);
        // The flag is written as soon as the hint appears, so the hint stays shown-once even if
        // release cuts the timer short.
        PreferenceHelper.putBoolean(HAS_SHOWN_CUSHION_GUIDE, true);
    }
}
