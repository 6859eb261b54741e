/*
 * Static helpers for the shopping UI: placing a draggable live panel, building a cart widget with
 * debounced clicks, updating the cart badge, installing the products bottom bar and sliding views
 * in and out. They hold no state, and each acts only on the views passed in.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.ProductsBottomBarFragment;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;

import java.util.concurrent.TimeUnit;

public class ShoppingUiUtils {

    /**
     * When visible, the panel is moved so its scaled size sits 15dp from the right and 65dp from
     * the bottom of its own unscaled bounds and set back to VISIBLE. Hiding sets the panel to GONE.
     */
    public static void setPanelVisible(DraggableLivePanel panel, boolean isVisible) {
        if (isVisible) {
            float scaleX = panel.getWidth() * panel.getXScaleRatio();
            float scaleY = panel.getHeight() * panel.getYScaleRatio();
            // Example: a width of 1000 px, an X ratio of 0.3 and 15dp as 45 px give x = 1000 - 45
            // - 300 = 655. y is found the same way with the height and 65dp.
            int x = panel.getWidth() - ResourceUtils.getDimensionPixelSize(R.dimen.t15dp) - (int) scaleX;
            int y = panel.getHeight() - ResourceUtils.getDimensionPixelSize(R.dimen.t65dp) - (int) scaleY;
            panel.moveTo(x, y);
            panel.setVisibility(View.VISIBLE);
        } else {
            panel.setVisibility(View.GONE);
        }
    }

    public static ShoppingCartWidget createShoppingCartWidget(Activity act, View cart, TextView cartNumber, View.OnClickListener listener) {
        // Each widget gets its own debouncer, which wraps the listener with a 600 ms window, so
        // separate widgets don't share timing.
        ClickDebouncer clickDebouncer = new ClickDebouncer();
        return new ShoppingCartWidget.Builder(act, cart)
                .setCountView(cartNumber)
                .setOnClickListener(clickDebouncer.wrap(600L, TimeUnit.MILLISECONDS,
                        listener))
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    public static void updateCartBadge(boolean visible, ShoppingCartWidget widget, TextView cartNumber, View cartButton) {
        try {
            // If reading the cart info throws, the badge is hidden and the cart button is still
            // updated below.
            cartNumber.setText(String.valueOf(widget.getCartInfo().getItemCount()));
            // The badge shows only when visible is true and the cart has at least one item. The
            // text is set even when the badge is hidden.
            cartNumber.setVisibility((visible && widget.getCartInfo().getItemCount() > 0) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            cartNumber.setVisibility(View.GONE);
        }

        cartButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static ProductsBottomBarFragment showProductsBottomBar(Activity act, int viewId, ShoppingCartWidget widget, Bundle args) {
        // act must be a FragmentActivity, or the cast throws ClassCastException. The fragment
        // replaces whatever is in the viewId container. commitAllowingStateLoss allows the commit
        // after state is saved, at the risk of losing it on restore. The commit runs later, so the
        // returned fragment may not be attached yet.
        ProductsBottomBarFragment productsBottomBarFragment = new ProductsBottomBarFragment();
        productsBottomBarFragment.setShoppingCartWidget(widget);
        productsBottomBarFragment.setArguments(args);
        ((FragmentActivity) act)
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(viewId, productsBottomBarFragment)
                .commitAllowingStateLoss();
        return productsBottomBarFragment;
    }

    public static void showViewAnimated(Activity activity, View target) {
        // The view is shown and animated only when PermissionChecker passes for the activity;
        // otherwise it is left unchanged.
        Animation slideIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_bottom);
        if (PermissionChecker.forActivity(activity).pass()) {
            target.setVisibility(View.VISIBLE);
            target.startAnimation(slideIn);
        }
    }

    public static boolean hideView(View target) {
        // A non-null view that is not visible returns false and nothing is done. A null target
        // returns true even though no animation runs.
        if (target != null && target.getVisibility() != View.VISIBLE) {
            return false;
        }

        Animation slideOut = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_out_bottom);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (target != null) {
                    // GONE is set only when the slide-out ends, so the view stays visible while it
                    // animates out.
                    target.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (target != null) {
            target.startAnimation(slideOut);
        }
        return true;
    }
}
