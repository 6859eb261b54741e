// Replaces the maker's common library (com.pf.common.utility.PermissionChecker): checks that a page is still alive before work touches it.
package com.pf.common.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureCallback2;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import io.reactivex.functions.Action;

public final class PermissionChecker {

    private PermissionChecker() {
    }

    public static ActivityUtils.PermissionResult forActivity(Activity activity) {
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        return new ActivityUtils.PermissionResult() {
            @Override
            public boolean pass() {
                return ActivityUtils.isAlive(ref.get());
            }
        };
    }

    public static ActivityUtils.PermissionResult forFragment(Fragment fragment) {
        final WeakReference<Fragment> ref = new WeakReference<>(fragment);
        return new ActivityUtils.PermissionResult() {
            @Override
            public boolean pass() {
                return ActivityUtils.isAlive(ref.get());
            }
        };
    }

    public static ActivityUtils.PermissionResult allOf(final ActivityUtils.PermissionResult... results) {
        return new ActivityUtils.PermissionResult() {
            @Override
            public boolean pass() {
                for (ActivityUtils.PermissionResult result : results) {
                    if (!result.pass()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static Runnable wrap(final ActivityUtils.PermissionResult check, final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                if (check.pass()) {
                    runnable.run();
                }
            }
        };
    }

    public static View.OnClickListener wrap(final ActivityUtils.PermissionResult check, final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check.pass()) {
                    listener.onClick(v);
                }
            }
        };
    }

    public static DialogInterface.OnClickListener wrap(final ActivityUtils.PermissionResult check, final DialogInterface.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (check.pass()) {
                    listener.onClick(dialog, which);
                }
            }
        };
    }

    public static DialogInterface.OnDismissListener wrap(final ActivityUtils.PermissionResult check, final DialogInterface.OnDismissListener listener) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (check.pass()) {
                    listener.onDismiss(dialog);
                }
            }
        };
    }

    public static Action wrap(final ActivityUtils.PermissionResult check, final Action action) {
        return new Action() {
            @Override
            public void run() throws Exception {
                if (check.pass()) {
                    action.run();
                }
            }
        };
    }

    /** Passes results on only while the check passes; a cancellation reaches onCancelled of a FutureCallback2. */
    public static <V> FutureCallback2<V> wrap(final ActivityUtils.PermissionResult check, final FutureCallback<? super V> callback) {
        return new FutureCallback2<V>() {
            @Override
            public void onSuccess(V result) {
                if (check.pass()) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (check.pass()) {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onCancelled() {
                if (!check.pass()) {
                    return;
                }
                if (callback instanceof FutureCallback2) {
                    ((FutureCallback2<?>) callback).onCancelled();
                } else {
                    callback.onFailure(new CancellationException());
                }
            }

            @Override
            public void onComplete() {
                if (check.pass() && callback instanceof FutureCallback2) {
                    ((FutureCallback2<?>) callback).onComplete();
                }
            }
        };
    }
}
