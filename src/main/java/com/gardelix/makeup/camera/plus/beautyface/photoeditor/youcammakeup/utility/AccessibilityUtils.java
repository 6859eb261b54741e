/*
 * Helpers for Android accessibility: they set the order screen readers move through views, map
 * makeup feature modes to spoken descriptions, send focus events, perform actions, make
 * announcements and report whether accessibility is on. Each view helper does nothing when the
 * view is null. The methods share no state except the cached enabled flag, which is filled in on
 * the first query and reused after that.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.ymk.model.SkuBeautyMode;

public final class AccessibilityUtils {

    /**
     * Holds the answer from the first isAccessibilityEnabled call; it means nothing until
     * accessibilityChecked is true.
     */
    private static boolean accessibilityEnabled;
    private static boolean accessibilityChecked;

    /**
     * Traversal order can only be set on API 22 (LOLLIPOP_MR1) and later, so on older devices this
     * and setTraversalAfter do nothing.
     */
    public static void setTraversalBefore(final View view, final int viewId) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.setAccessibilityTraversalBefore(viewId);
        }
    }

    public static void setTraversalAfter(final View view, final int viewId) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.setAccessibilityTraversalAfter(viewId);
        }
    }

    public static String getFeatureDescription(final SkuBeautyMode.FeatureMode featureMode) {
        // Uses the application context's resources, so callers don't need to pass a Context.
        final Resources resources = AppContext.getContext().getResources();
        final String description;
        // Switching on a null featureMode throws a NullPointerException before any case is
        // checked.
        switch (featureMode) {
            case BLUSH:
                description = resources.getString(R.string.accessibility_complexion);
                break;
            case SKIN_TONE:
                description = resources.getString(R.string.accessibility_skin_whiten);
                break;
            case EYE_SHADOW:
                description = resources.getString(R.string.accessibility_eye_shadow);
                break;
            case EYE_LINE:
                description = resources.getString(R.string.accessibility_eye_lines);
                break;
            case EYE_LASHES:
                description = resources.getString(R.string.accessibility_eye_lashes);
                break;
            case MASCARA:
                description = resources.getString(R.string.accessibility_mascara);
                break;
            case LIPSTICK:
                description = resources.getString(R.string.accessibility_lip_stick);
                break;
            case EYE_BROW:
                description = resources.getString(R.string.accessibility_eyebrow);
                break;
            case FACE_CONTOUR_PATTERN:
                description = resources.getString(R.string.accessibility_contour);
                break;
            case FACE_HIGHLIGHT:
                description = resources.getString(R.string.accessibility_highlight);
                break;
            // Feature modes not listed above get an empty description rather than null, so callers
            // can pass the result straight to a content description.
            default:
                description = "";
        }
        return description;
    }

    public static void sendFocusEvent(final Activity activity, final int viewId) {
        if (ActivityUtils.isAlive(activity)) {
            // findViewById returns null for an id that isn't in the layout, and the View overload
            // then does nothing.
            sendFocusEvent(activity.findViewById(viewId));
        }
    }

    public static void sendFocusEvent(final View view) {
        if (view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    public static void performAccessibilityAction(final View view,
                                                  final int action,
                                                  final Bundle arguments) {
        if (view != null) {
            view.performAccessibilityAction(action, arguments);
        }
    }

    public static void announce(final View view, final CharSequence text) {
        if (view != null) {
            view.announceForAccessibility(text);
        }
    }

    /**
     * The system is queried only once per process, so if accessibility is turned on or off later,
     * this still returns the first answer.
     */
    public static boolean isAccessibilityEnabled(final Context context) {
        if (!accessibilityChecked) {
            final AccessibilityManager accessibilityManager = (AccessibilityManager)
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // If no AccessibilityManager is available, accessibility counts as disabled.
            accessibilityEnabled = accessibilityManager != null
                    && accessibilityManager.isEnabled();
            accessibilityChecked = true;
        }
        return accessibilityEnabled;
    }
}
