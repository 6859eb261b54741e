/*
 * A dialog fragment that shows a series name and a sideways-scrolling strip of look thumbnails for
 * the makeup item held in Globals, and closes from an OK button. onCreateView inflates the layout
 * and reads the item's image URIs and look names. onActivityCreated adds a LookGridView to the
 * scroll view and starts one download for each URI. Each finished file is matched back to its look
 * by file name and added to the grid with that look's name, so items appear in the order the
 * downloads finish.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.DownloadGridItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.LookGridView;
import com.pf.common.utility.ActivityUtils;

import java.io.File;
import java.net.URI;
import java.util.List;

public class UnlockLookDialog extends BaseDialogFragment {
    /**
     * Read in parallel with lookNames: the look at index i has its URI here and its name in
     * lookNames at i.
     */
    private List<android.net.Uri> lookUris;
    private List<String> lookNames;
    private String seriesName;
    private View rootView;
    private HorizontalScrollView lockLooksScrollView;
    LookGridView gridAdapter;
    private TextView seriesTextView;
    private MakeupItemMetadata makeupItem;
    private View okButton;

    /**
     * Returns this for chaining; it must be called before onActivityCreated for the name to
     * appear.
     */
    public UnlockLookDialog setSeriesName(String seriesName) {
        this.seriesName = seriesName;

        return this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.congratulation_unlock_look_dialog, container);
        lockLooksScrollView = (HorizontalScrollView)rootView.findViewById(R.id.LockLooksScrollView);
        // Read from the shared Globals instance when the view is created, so that item must be set
        // there before the dialog is shown.
        makeupItem = Globals.getInstance().getMakeupItemMetadata();
        lookUris = makeupItem.getImageUris();
        lookNames = makeupItem.getLookNames();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gridAdapter = new LookGridView(getActivity(), DownloadGridItem.LayoutType.LOOK);
        // The grid's width wraps its content, so it can grow wider than the scroll view and scroll
        // sideways; its height fills the scroll view.
        lockLooksScrollView.addView(gridAdapter, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadLookImages();

        seriesTextView = (TextView) rootView.findViewById(R.id.series_for_unlock);
        seriesTextView.setText(seriesName);

        okButton = rootView.findViewById(R.id.OKBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void loadLookImages() {
        // Glide.with rejects a destroyed activity, so the check happens once before any request;
        // callbacks that arrive later are not checked again.
        if (ActivityUtils.isAlive(getActivity())) {
            for(int i = 0; i < lookUris.size(); i++) {
                // Kept for the callback as a fallback, in case the downloaded file's name matches
                // no URI.
                final int lookIndex = i;
                Glide.with(getActivity())
                    .downloadOnly()
                    .load(lookUris.get(i).toString())
                    .into(new SimpleTarget<File>() {
                        @Override
                        public void onResourceReady(File obj, Transition<? super File> transition) {
                            String path = obj.getPath();
                            // Keeps the text from the last "/" onward, slash included, for example
                            // "/abc.jpg" from "/cache/x/abc.jpg".
                            String filename = path.substring(path.lastIndexOf("/"));
                            // If no URI contains the file name, the requested look's name is used.
                            int index = lookIndex;

                            // find the look whose URI ends with the downloaded file's name
                            for (int i = 0; i < lookUris.size(); i++) {
                                // The first URI that contains the name wins, so two URIs with the
                                // same file name both map to the earlier look.
                                if (lookUris.get(i).toString().contains(filename)) {
                                    index = i;
                                    break;
                                }
                            }

                            if(lockLooksScrollView != null) {
                                // Each item is added as a 330 by 400 entry with the local file
                                // path; lookNames must have an entry at the matched index.
                                gridAdapter.addItem(
                                        330, 400, path, lookNames.get(index), true);
                            }
                        }
                    });
            }
        }
    }
}
