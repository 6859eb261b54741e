/*
 * A dialog fragment that offers "next time" or going to a store page, and reports the choice
 * through ResultListener once the dialog closes. Each button records its choice in goToStore and
 * dismisses; the store button also opens the market page. The dismiss listener then reports the
 * recorded choice, at most once because of the dismissed flag. Closing the dialog any other way
 * reports false, since goToStore starts false.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;

public class PromotionDialog extends BaseDialogFragment
{
    private View rootView;
    private View nextTimeButton;
    private View goToStoreButton;
    private ResultListener listener;
    /**
     * dismissed stops the result from being reported twice if onDismiss runs more than once;
     * goToStore holds the last button chosen.
     */
    boolean dismissed = false;
    boolean goToStore = false;

    public interface ResultListener {
        void onResult(boolean goToStore);
    }

    public void setListener(final ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.promotion_youcam_perfect_dialog, container);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        nextTimeButton = rootView.findViewById(R.id.nextTimeButton);
        goToStoreButton = rootView.findViewById(R.id.goToStoreButton);

        nextTimeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                goToStore = false;
                dismiss();
            }
        });

        // Puts the store button in the selected state, so any selected-state drawables in its
        // layout apply.
        goToStoreButton.setSelected(true);

        goToStoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Set before dismiss so the dismiss listener reports true for this button.
                goToStore = true;
                dismiss();
                DownloadHelper.openMarket(getActivity(), "xxxxxxxxxxxxxx", "ymk", "downloadycpdialog");
            }
        });

        setDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                // Only the first dismissal reports a result; with no listener set, the flag is
                // still set and nothing is reported.
                if (!dismissed) {
                    dismissed = true;
                    if (null != listener) {
                        listener.onResult(goToStore);
                    }
                }
            }
        });
    }
}
