/*
 * A DialogFragment that lists every share type whose ShareUtils target is not NONE in a plain
 * list. It shares the image URI from its arguments to the type tapped. targets and the adapter are
 * filled together in loadTargets, so a list position is also an index into targets. refresh
 * rebuilds both while the dialog is up, and a dismiss listener is forwarded after the fragment's
 * own dismiss handling.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign.ShareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps an image can be shared to (arguments: BUNDLE_KEY_TITLE, BUNDLE_KEY_MESSAGE,
 * BUNDLE_KEY_URI) and shares it to the one picked.
 */
public class ShareDialog2 extends DialogFragment {

    /** Values for BUNDLE_KEY_TITLE. */
    public static final class Titles {
        public static final String COLLAGE_TITLE = "collage";
        public static final String SHARE_LOOK_TITLE = "share_look";

        private Titles() {
        }
    }

    /**
     * Parallel to the adapter: entry i is the type shown at list row i. loadTargets must keep the
     * two in the same order.
     */
    private final List<ShareActionProvider.ShareActionType> targets = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // The adapter has to exist before loadTargets, which fills it.
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        loadTargets();
        // An empty Bundle stands in for missing arguments, so getString below returns null instead
        // of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.common_Share)
                .setAdapter(adapter, (dialog, which) -> share(which));
        String message = args.getString("BUNDLE_KEY_MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            // A non-empty message replaces the default "share" title, since an adapter-based
            // AlertDialog leaves no room for a message body.
            builder.setTitle(message);
        }
        return builder.create();
    }

    /** The share targets may have changed (new launch config): list them again. */
    public void refresh() {
        // Before onCreateDialog there is no adapter, and the call does nothing; the first
        // onCreateDialog loads the list anyway.
        if (adapter != null) {
            loadTargets();
        }
    }

    private void loadTargets() {
        // Both lists are cleared first, so a refresh does not add duplicate rows.
        targets.clear();
        adapter.clear();
        for (ShareActionProvider.ShareActionType type : ShareActionProvider.ShareActionType.values()) {
            if (ShareUtils.targetFor(type) != ShareUtils.Target.NONE) {
                targets.add(type);
                // Turns the enum name into a label: a name such as SOME_APP becomes "Some app"
                // (first letter kept, the rest lower-cased, underscores turned into spaces).
                adapter.add(type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' '));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void share(int which) {
        Activity activity = getActivity();
        // The URI is read at tap time, so arguments replaced before the tap are honoured.
        Uri uri = getArguments() != null ? (Uri) getArguments().getParcelable("BUNDLE_KEY_URI") : null;
        // Nothing is shared if the fragment is detached, there is no URI, or the position falls
        // outside targets, for example after a refresh shortened the list.
        if (activity == null || uri == null || which < 0 || which >= targets.size()) {
            return;
        }
        ShareUtils.share(activity, new ShareUtils.ShareContent.ShareContentBuilder()
                .setImageUri(uri)
                .setTarget(ShareUtils.targetFor(targets.get(which)))
                .build());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismiss handling runs first; the caller's listener hears about it
        // afterwards.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
