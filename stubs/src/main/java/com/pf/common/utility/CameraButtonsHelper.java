// Replaces the maker's common library (com.pf.common.utility.CameraButtonsHelper): a group of views changed together.
package com.pf.common.utility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CameraButtonsHelper implements Iterable<View> {

    /** Something done to each view of the group. */
    public interface ViewAction {
        void set(View view);
    }

    private final List<View> views;
    private final Map<View, Integer> initialVisibility = new LinkedHashMap<>();

    private CameraButtonsHelper(List<View> views) {
        this.views = Collections.unmodifiableList(views);
        for (View view : views) {
            initialVisibility.put(view, view.getVisibility());
        }
    }

    /**
     * Collects views. Views, arrays and iterables of views are taken as they are; ids (Integer) are looked up
     * in the first argument when it is an Activity, a Fragment or a View. That first argument is then only the
     * place to look and is not part of the group (an Activity or Fragment never is).
     */
    public static CameraButtonsHelper of(Object... items) {
        List<Object> flat = new ArrayList<>();
        flatten(items, flat);
        Object root = flat.isEmpty() ? null : flat.get(0);
        boolean hasIds = false;
        for (Object item : flat) {
            hasIds |= item instanceof Integer;
        }
        int from = 0;
        if (root instanceof Activity || root instanceof Fragment || (root instanceof View && hasIds)) {
            from = 1;
        } else {
            root = null;
        }
        List<View> views = new ArrayList<>();
        for (int i = from; i < flat.size(); i++) {
            Object item = flat.get(i);
            View view = item instanceof Integer ? find(root, (Integer) item) : item instanceof View ? (View) item : null;
            if (view != null) {
                views.add(view);
            }
        }
        return new CameraButtonsHelper(views);
    }

    private static void flatten(Object item, List<Object> out) {
        if (item instanceof Object[]) {
            for (Object o : (Object[]) item) {
                flatten(o, out);
            }
        } else if (item instanceof int[]) {
            for (int id : (int[]) item) {
                out.add(id);
            }
        } else if (item instanceof Iterable) {
            for (Object o : (Iterable<?>) item) {
                flatten(o, out);
            }
        } else if (item != null) {
            out.add(item);
        }
    }

    private static View find(Object root, int id) {
        if (root instanceof Activity) {
            return ((Activity) root).findViewById(id);
        }
        if (root instanceof Fragment) {
            View view = ((Fragment) root).getView();
            return view != null ? view.findViewById(id) : null;
        }
        if (root instanceof View) {
            return ((View) root).findViewById(id);
        }
        return null;
    }

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Moves the accessibility focus (TalkBack) to the view. */
    public static void requestAccessibilityFocus(View view) {
        if (view != null) {
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, (Bundle) null);
        }
    }

    public static void focusOnBackButton(Activity activity, int backButtonId) {
        if (activity != null) {
            requestAccessibilityFocus(activity.findViewById(backButtonId));
        }
    }

    @Override
    public Iterator<View> iterator() {
        return views.iterator();
    }

    public boolean contains(View view) {
        return views.contains(view);
    }

    public CameraButtonsHelper apply(ViewAction... actions) {
        for (View view : views) {
            for (ViewAction action : actions) {
                action.set(view);
            }
        }
        return this;
    }

    public CameraButtonsHelper setVisibility(int visibility) {
        return onMainThread(view -> view.setVisibility(visibility));
    }

    /** Changes each view on the main thread, the only one a view may be changed on: a call from a camera's worker is posted there. */
    private CameraButtonsHelper onMainThread(ViewAction action) {
        Runnable change = () -> apply(action);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            change.run();
        } else {
            new Handler(Looper.getMainLooper()).post(change);
        }
        return this;
    }

    public CameraButtonsHelper show() {
        return setVisibility(View.VISIBLE);
    }

    public CameraButtonsHelper hide() {
        return setVisibility(View.GONE);
    }

    /** Gives each view back the visibility it had when the group was made. */
    public CameraButtonsHelper reset() {
        for (Map.Entry<View, Integer> entry : initialVisibility.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        return this;
    }

    public CameraButtonsHelper bringToFront() {
        for (View view : views) {
            view.bringToFront();
        }
        return this;
    }

    public CameraButtonsHelper setEnabled(boolean enabled) {
        return onMainThread(view -> view.setEnabled(enabled));
    }

    public CameraButtonsHelper setPressed(boolean pressed) {
        return onMainThread(view -> view.setPressed(pressed));
    }

    public CameraButtonsHelper setClickable(boolean clickable) {
        return onMainThread(view -> view.setClickable(clickable));
    }
}
