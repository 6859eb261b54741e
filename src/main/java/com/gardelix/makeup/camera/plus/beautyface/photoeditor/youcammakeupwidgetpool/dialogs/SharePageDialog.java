/*
 * A DialogFragment whose shape depends on showShareTargets, which must be set before it is shown.
 * Without targets it is a message and an optional card view above a done button. With targets it
 * is a list of share apps, with the message as a header row and the cards as a footer row. Done
 * may finish the activity when the photo came from the camera, and dismissal always closes the
 * busy view handed in through setBusyView.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ResultPageBCActionUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign.ShareUtils;

import java.util.ArrayList;
import java.util.List;

import w.dialogs.OnBackPressedListener;

/**
 * The page shown once a result photo is saved: the saved message (BUNDLE_KEY_MESSAGE, a
 * {@link DialogMessages} key or plain text), the apps the photo can be shared to and a done
 * button. It holds the busy view it is given until it is dismissed. With IS_SHOW_SAHRE_BC_CARD it
 * shows the community cards of the current edit's actions (ResultPageBCActionUnit, which also
 * keeps them for the launcher's card). The ad slot (IS_DELAY_LOAD_AD) stays empty: ads never
 * deliver.
 */
public class SharePageDialog extends BaseDialogFragment implements OnBackPressedListener {

    /**
     * Filled in onCreateDialog in the same order as the adapter rows, so a row position minus any
     * headers indexes this list.
     */
    private final List<ShareActionProvider.ShareActionType> targets = new ArrayList<>();
    private boolean showShareTargets;
    private boolean launchedFromCamera;
    private String lookGuid;
    private Uri imageUri;
    /**
     * Never null: it starts as NO_OP and onDismiss resets it to NO_OP, so onDismiss can always
     * call close.
     */
    private ViewOptions busyView = ViewOptions.NO_OP;

    public void setShowShareTargets(boolean show) {
        showShareTargets = show;
    }

    /** The look the photo was made with; a look saved for sharing replaces the one applied. */
    public void setLookGuid(String guid) {
        lookGuid = guid;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    /** When set, done takes the user back to the camera that took the photo. */
    public void setLaunchedFromCamera(boolean fromCamera) {
        launchedFromCamera = fromCamera;
    }

    public void setImageUri(Uri uri) {
        imageUri = uri;
    }

    /** The busy view switched to the saved-image layout; it is closed with the dialog. */
    public void setBusyView(ViewOptions view) {
        // A null view becomes NO_OP. Whichever view is stored is handed this dialog.
        busyView = view != null ? view : ViewOptions.NO_OP;
        busyView.setDialog(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.common_Share)
                .setPositiveButton(R.string.common_done, (dialog, which) -> onDone());
        String message = args.getString("BUNDLE_KEY_MESSAGE");
        // The message goes in the body only when there is no share list; with a list it becomes a
        // header row further down.
        if (!TextUtils.isEmpty(message) && !showShareTargets) {
            builder.setMessage(DialogMessages.resolve(activity, message));
        }
        if (showShareTargets) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
            // Cleared each time, so rebuilding the dialog does not add a second copy of each type.
            targets.clear();
            for (ShareActionProvider.ShareActionType type : ShareActionProvider.ShareActionType.values()) {
                if (ShareUtils.targetFor(type) != ShareUtils.Target.NONE) {
                    targets.add(type);
                    adapter.add(type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' '));
                }
            }
            // An AlertDialog counts header rows in the tapped position. With the message header
            // present, the first target is position 1, and 1 - 1 header = index 0.
            builder.setAdapter(adapter, (dialog, which) -> share(which - ((AlertDialog) dialog).getListView().getHeaderViewsCount()));
        }
        View cards = null;
        // The argument key must be spelled exactly as written here; any other key reads as false
        // and no cards are built.
        if (args.getBoolean("IS_SHOW_SAHRE_BC_CARD")) {
            cards = LayoutInflater.from(activity).inflate(R.layout.share_page_bc_cards, null);
            // The cast requires the root of share_page_bc_cards to be a w.ScrollView; any other
            // root throws a ClassCastException here.
            new ResultPageBCActionUnit(null, this).initCards(activity, cards, (w.ScrollView) cards, true);
        }
        // Without a share list the cards take the dialog's custom view slot; with a list they
        // become its footer instead.
        if (cards != null && !showShareTargets) {
            builder.setView(cards);
        }
        AlertDialog dialog = builder.create();
        if (showShareTargets) {
            // an AlertDialog's list leaves no room for a message or a view beside it: the message
            // heads the share targets and the cards follow them
            if (!TextUtils.isEmpty(message)) {
                TextView header = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.preference_category, null);
                header.setText(DialogMessages.resolve(activity, message));
                // The header is added as not selectable, so tapping it starts no share, though it
                // still shifts the positions handled above.
                dialog.getListView().addHeaderView(header, null, false);
            }
            if (cards != null) {
                // The cards are not selectable as a list row, so taps on the footer never reach
                // share.
                dialog.getListView().addFooterView(cards, null, false);
            }
        }
        return dialog;
    }

    private void share(int which) {
        Activity activity = getActivity();
        // Unlike ShareDialog2, the URI comes from setImageUri, not from arguments; with no URI
        // nothing is shared.
        if (activity == null || imageUri == null || which < 0 || which >= targets.size()) {
            return;
        }
        ShareUtils.share(activity, new ShareUtils.ShareContent.ShareContentBuilder()
                .setImageUri(imageUri)
                .setTarget(ShareUtils.targetFor(targets.get(which)))
                .build());
    }

    private void onDone() {
        // dismissAllowingStateLoss still closes the dialog when the activity's state has already
        // been saved. The null check below covers a fragment that has no activity by then.
        dismissAllowingStateLoss();
        Activity activity = getActivity();
        if (launchedFromCamera && activity != null) {
            activity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false when not added lets the back press go to the host instead of being used
        // up here.
        if (!isAdded()) {
            return false;
        }
        dismissAllowingStateLoss();
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ViewOptions view = busyView;
        // The field is reset before close runs, so a repeated onDismiss never closes the same view
        // twice.
        busyView = ViewOptions.NO_OP;
        view.close();
        super.onDismiss(dialog);
    }
}
