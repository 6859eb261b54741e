/*
 * Runs as an AsyncTask in three steps. onPreExecute marks the cell's item Loading on the main
 * thread. doInBackground finds a file path for the image id and decodes a downsampled bitmap off
 * the main thread. onPostExecute marks the item Loaded or Error and puts the bitmap, or the cell's
 * reset image, into the cell's ImageView. The item is captured when the task is built, so states
 * are always set on the item the cell had at that moment.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Photo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.libraryview.ItemViewTag;

/**
 * Loads the thumbnail of a library cell's image off the main thread and shows it in the cell;
 * a cancelled task shows nothing.
 */
public class PhotoItemLoadTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * The target for the short side. inSampleSize is short side / 256, and the decoder rounds it
     * down to a power of two.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private final ItemView itemView;
    private final long imageId;
    private final LibraryItem item;

    public PhotoItemLoadTask(ItemView itemView, long imageId) {
        this.itemView = itemView;
        this.imageId = imageId;
        this.item = itemView.getItem();
    }

    public PhotoItemLoadTask(ItemView itemView, LibraryItem item) {
        this.itemView = itemView;
        this.imageId = item.getImageId();
        this.item = item;
    }

    public PhotoItemLoadTask(ItemView itemView, Photo photo) {
        this.itemView = itemView;
        this.imageId = photo.getImageId();
        this.item = itemView.getItem();
    }

    @Override
    protected void onPreExecute() {
        if (item != null) {
            item.setState(ItemViewTag.ItemState.Loading);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // The thumbnail path is tried first and the full file path is the fallback; with neither,
        // the task returns null, which onPostExecute shows as Error.
        String path = MediaHelper.getThumbnailDao().getThumbnailPath(imageId);
        if (path == null) {
            path = MediaHelper.getLegacyDao().getFilePath(imageId);
        }
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels, so the sample factor can be
        // chosen before the real decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: a 4000x3000 file gives 3000/256 = 11, which the decoder uses as 8, giving
        // 500x375. If the bounds pass fails, outWidth and outHeight are -1, -1/256 is 0, and max
        // makes the factor 1.
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / THUMBNAIL_SIZE);
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The item is null when the cell had none; the state is set before the image is touched.
        if (item != null) {
            item.setState(bitmap != null ? ItemViewTag.ItemState.Loaded : ItemViewTag.ItemState.Error);
        }
        ImageView imageView = itemView.getImageView();
        // A cell without an ImageView only gets its state changed.
        if (imageView == null) {
            return;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // On failure the cell's resetImage runs instead of leaving whatever picture it showed
            // before.
            itemView.resetImage();
        }
    }
}
