// Replaces the maker's common library (com.pf.common.permission.PermissionRequest): runtime permission check and request.
package com.pf.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public final class PermissionRequest {

    private static final String TAG = "PermissionRequest";
    private static final String FRAGMENT_TAG = "com.pf.common.permission.PermissionRequest";
    private static final int REQUEST_CODE = 0x5046;

    private final Activity activity;
    private final List<String> required;
    private final List<String> optional;
    private final String message;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final Class<? extends Activity> targetActivity;

    private PermissionRequest(PermissionRequestBuilder builder) {
        activity = builder.activity;
        required = new ArrayList<>(builder.required);
        optional = new ArrayList<>(builder.optional);
        message = builder.message;
        positiveButtonText = builder.positiveButtonText;
        negativeButtonText = builder.negativeButtonText;
        targetActivity = builder.targetActivity;
    }

    public static PermissionRequestBuilder builder(Activity activity) {
        return new PermissionRequestBuilder(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return hasPermissions(context, Arrays.asList(permissions));
    }

    public Activity getActivity() {
        return activity;
    }

    public List<String> getRequiredPermissions() {
        return Collections.unmodifiableList(required);
    }

    /** Required and optional permissions together. */
    public List<String> getPermissions() {
        List<String> all = new ArrayList<>(required);
        all.addAll(optional);
        return Collections.unmodifiableList(all);
    }

    public List<String> getOptionalPermissions() {
        return Collections.unmodifiableList(optional);
    }

    /** Asks for every permission not granted yet; emits on the main thread once the user answered. */
    public Single<Result> requestPermissions() {
        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(final SingleEmitter<Result> emitter) {
                Set<String> all = new LinkedHashSet<>(required);
                all.addAll(optional);
                final List<String> missing = new ArrayList<>();
                for (String permission : all) {
                    if (!isGranted(activity, permission)) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty() || !(activity instanceof FragmentActivity)) {
                    if (!missing.isEmpty()) {
                        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
                    }
                    emitter.onSuccess(currentResult());
                    return;
                }
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(FRAGMENT_TAG);
                if (fragment == null) {
                    fragment = new RequestFragment();
                    fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
                }
                fragment.request(missing.toArray(new String[0]), new Runnable() {
                    @Override
                    public void run() {
                        emitter.onSuccess(currentResult());
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread());
    }

    private Result currentResult() {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        Set<String> all = new LinkedHashSet<>(required);
        all.addAll(optional);
        for (String permission : all) {
            (isGranted(activity, permission) ? granted : denied).add(permission);
        }
        return new Result(granted, denied, hasPermissions(activity, required));
    }

    /** Explains the denial; the positive button opens the app settings, the negative one leaves. */
    void showDeniedDialog() {
        if (TextUtils.isEmpty(message) || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText != null ? positiveButtonText : activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(negativeButtonText != null ? negativeButtonText : activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leave();
                    }
                })
                .show();
    }

    private void leave() {
        if (targetActivity != null && !targetActivity.isInstance(activity)) {
            activity.startActivity(new Intent(activity, targetActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        activity.finish();
    }

    public static final class Result {
        private final List<String> granted;
        private final List<String> denied;
        private final boolean requiredGranted;

        Result(List<String> granted, List<String> denied, boolean requiredGranted) {
            this.granted = Collections.unmodifiableList(granted);
            this.denied = Collections.unmodifiableList(denied);
            this.requiredGranted = requiredGranted;
        }

        /** True when every required permission is granted. */
        public boolean isGranted() {
            return requiredGranted;
        }

        public List<String> getGranted() {
            return granted;
        }

        public List<String> getDenied() {
            return denied;
        }
    }

    /** Receives the request result: onPermissionGranted when the required permissions are granted, else onPermissionDenied. */
    public abstract static class PermissionCallback implements Consumer<Result> {
        private final PermissionRequest request;
        private final int requestCode;

        public PermissionCallback(PermissionRequest request) {
            this(request, 0);
        }

        public PermissionCallback(PermissionRequest request, int requestCode) {
            this.request = request;
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        @Override
        public final void accept(Result result) {
            if (result.isGranted()) {
                onPermissionGranted();
            } else {
                Log.debug(TAG, "denied: " + result.getDenied());
                request.showDeniedDialog();
                onPermissionDenied();
            }
        }

        public abstract void onPermissionGranted();

        public void onPermissionDenied() {
        }
    }

    public static final class PermissionRequestBuilder {
        private final Activity activity;
        private final Set<String> required = new LinkedHashSet<>();
        private final Set<String> optional = new LinkedHashSet<>();
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private Class<? extends Activity> targetActivity;

        PermissionRequestBuilder(Activity activity) {
            this.activity = activity;
        }

        public PermissionRequestBuilder setRequiredPermissions(Collection<String> permissions) {
            required.addAll(permissions);
            return this;
        }

        public PermissionRequestBuilder setOptionalPermissions(Collection<String> permissions) {
            optional.addAll(permissions);
            return this;
        }

        public PermissionRequestBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public PermissionRequestBuilder setPositiveButtonText(String text) {
            positiveButtonText = text;
            return this;
        }

        public PermissionRequestBuilder setNegativeButtonText(String text) {
            negativeButtonText = text;
            return this;
        }

        /** The activity opened when the user leaves after a denial. */
        public PermissionRequestBuilder setTargetActivity(Class<? extends Activity> activityClass) {
            targetActivity = activityClass;
            return this;
        }

        /** The page only finishes when the user leaves after a denial. */
        public PermissionRequestBuilder setCancelFinish() {
            targetActivity = null;
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }

    /** Headless fragment that asks for the permissions and receives the answer. */
    public static final class RequestFragment extends Fragment {
        private Runnable pending;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        void request(String[] permissions, Runnable onResult) {
            if (pending != null) {
                Runnable previous = pending;
                pending = null;
                previous.run();
            }
            pending = onResult;
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE && pending != null) {
                Runnable callback = pending;
                pending = null;
                callback.run();
            }
        }
    }
}
