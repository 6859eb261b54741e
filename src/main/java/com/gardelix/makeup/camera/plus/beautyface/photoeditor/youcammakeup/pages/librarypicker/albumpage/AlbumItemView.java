/*
 * Shows one album row: a cover image plus the album's name and photo count, inflated from the
 * album item layout into this view. The adapter builds it with no album, then calls setAlbum to
 * attach one, which clears the old image and rewrites both text fields. The adapter also stores
 * the running cover-loading task in thumbnailTask, so it can cancel that task when the row is
 * rebound.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.ItemView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.PhotoItemLoadTask;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {
    protected AlbumItem album;
    /**
     * Cover-image load currently running for this row; the adapter sets and clears it, this class
     * never does.
     */
    protected PhotoItemLoadTask thumbnailTask;
    protected TextView displayNameView;
    protected TextView photoCountView;

    public AlbumItemView(Context context, AlbumItem albumItem) {
        super(context);
        // Save album item
        this.album = albumItem;

        LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the layout is never added, and imageView, displayNameView and
        // photoCountView stay unset.
        if (mInflater == null) {
            return;
        }
        View view = mInflater.inflate(R.layout.view_item_album, this);

        imageView = (ImageView) view.findViewById(R.id.albumItemImage);
        displayNameView = (TextView) view.findViewById(R.id.albumDisplayName);
        photoCountView = (TextView)  view.findViewById(R.id.albumDisplayPhotoCount);
    }

    /**
     * resetImage() runs before the new album is stored, so state from the item the view showed before
     * does not carry over.
     */
    public void setAlbum(AlbumItem album) {
        resetImage();
        this.album = album;
        updateText();
    }

    private void updateText(){
        String name = album.getDisplayName();
        int totalNumber = album.getPhotoCount();
        StringBuilder sb = new StringBuilder();
        // Counts above 65536 are capped in the label: 70000 shows as "65536+", while exactly 65536
        // shows as "65536".
        if(totalNumber > 65536){
            sb.append(65536).append("+");
        }else{
            sb.append(totalNumber);
        }
        String totalNumberStr = sb.toString();
        displayNameView.setText(name);
        photoCountView.setText(totalNumberStr);
    }

    /**
     * Returns null for a row built with no album until setAlbum runs, and the adapter uses that
     * null to spot a fresh row.
     */
    @Override
    public AlbumItem getItem() {
        return album;
    }
}
