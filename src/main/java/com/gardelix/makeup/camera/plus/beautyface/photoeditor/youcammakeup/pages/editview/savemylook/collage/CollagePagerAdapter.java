/*
 * Pager adapter that turns collage templates into pages: addTemplates and its two wrappers insert
 * pages at the front or back, refresh the pager and tell the matching listener. Each page's
 * picture is composed lazily on the first getBitmap, from the template's image file and the photos
 * ViewEngine holds under ids -10 and -11. It stays cached on its Collage until release clears it.
 * getImagePath writes that picture once to the app cache folder and remembers the path.
 * instantiateItem shows the picture in a fit-center ImageView, and every change rebuilds all
 * pages.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the collage pager: one collage per template, the before and after photos drawn into
 * the template's picture, and written to a cache file when its path is asked for.
 */
public class CollagePagerAdapter extends PagerAdapter {

    /**
     * Front inserts before the existing pages and shifts their positions; Back appends after them.
     */
    public enum AddDirection {
        Front, Back
    }

    public interface OnTemplatesAddedListener {
        void onTemplatesAdded(AddDirection direction);
    }

    public interface OnCollageLoadedListener {
        void onCollageLoaded();
    }

    /** Told when a batch of collages has been added. */
    public interface OnFinishListener {
        void onFinish();
    }

    /** One page: its template, the guid it is known by and, once drawn, its picture and file. */
    public static final class Collage {
        public final CollageTemplateSource.CollageTemplate template;
        public final String source;
        /**
         * bitmap is composed on demand and cleared by release. imagePath, once set, keeps pointing
         * at the cache file even after release.
         */
        Bitmap bitmap;
        String imagePath;

        Collage(CollageTemplateSource.CollageTemplate template) {
            this.template = template;
            this.source = template.guid;
        }
    }

    private final Context context;
    private final List<Collage> collages = new ArrayList<>();
    private OnTemplatesAddedListener templatesAddedListener;
    private OnCollageLoadedListener collageLoadedListener;
    private OnFinishListener finishListener;
    /**
     * Holds only the value passed to the most recent addCollages call.
     */
    private boolean quickLaunchLook;

    public CollagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setOnTemplatesAddedListener(OnTemplatesAddedListener listener) {
        templatesAddedListener = listener;
    }

    public void setOnCollageLoadedListener(OnCollageLoadedListener listener) {
        collageLoadedListener = listener;
    }

    public void addTemplates(AddDirection direction, List<CollageTemplateSource.CollageTemplate> templates) {
        // Null templates are skipped, so fewer pages than templates can be added.
        List<Collage> added = new ArrayList<>();
        for (CollageTemplateSource.CollageTemplate template : templates) {
            if (template != null) {
                added.add(new Collage(template));
            }
        }
        if (direction == AddDirection.Front) {
            collages.addAll(0, added);
        } else {
            collages.addAll(added);
        }
        // ViewPager expects notifyDataSetChanged after the list changes. Calling it before the
        // listener lets the listener move the pager using the new page count.
        notifyDataSetChanged();
        if (templatesAddedListener != null) {
            templatesAddedListener.onTemplatesAdded(direction);
        }
    }

    /** Adds the collages of a look; quickLaunchLook marks a look of the in-store mode. */
    public void addCollages(AddDirection direction, List<CollageTemplateSource.CollageTemplate> templates, boolean quickLaunchLook) {
        // The flag is set before adding, so the listeners called during addTemplates already see
        // it.
        this.quickLaunchLook = quickLaunchLook;
        addTemplates(direction, templates);
        if (collageLoadedListener != null) {
            collageLoadedListener.onCollageLoaded();
        }
    }

    public void setOnFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    /** Adds the collages and then tells the finish listener. */
    public void addItems(AddDirection direction, List<CollageTemplateSource.CollageTemplate> templates) {
        addTemplates(direction, templates);
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    /** The collage's picture file; see {@link #getImagePath}. */
    public String getPath(int position) {
        return getImagePath(position);
    }

    public boolean isQuickLaunchLook() {
        return quickLaunchLook;
    }

    public CollageTemplateSource.CollageTemplate getTemplate(int position) {
        // Out-of-range positions give null here, while getCollage throws for them.
        return position >= 0 && position < collages.size() ? collages.get(position).template : null;
    }

    public Collage getCollage(int position) {
        return collages.get(position);
    }

    /**
     * The collage's picture: the template's picture with the before and after photos side by side
     * in it; null when its template has none that can be read.
     */
    public Bitmap getBitmap(int position) {
        if (position < 0 || position >= collages.size()) {
            return null;
        }
        Collage collage = collages.get(position);
        // The picture is composed once and then reused until release. A missing template file
        // leaves bitmap null, so a later call tries again.
        if (collage.bitmap == null && collage.template.file != null && collage.template.file.isFile()) {
            Bitmap template = BitmapFactory.decodeFile(collage.template.file.getPath());
            // An undecodable file gives null, and the decode is retried on the next call.
            collage.bitmap = template != null ? compose(template) : null;
        }
        return collage.bitmap;
    }

    /** Draws the before photo (engine slot -10) into the template's left half, the after photo (-11) into its right half. */
    private static Bitmap compose(Bitmap template) {
        // Canvas draws only into mutable bitmaps, and decoded bitmaps are immutable by default, so
        // a mutable ARGB_8888 copy is made.
        Bitmap collage = template.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(collage);
        int width = collage.getWidth();
        int height = collage.getHeight();
        // For example, a 1000x800 template gets a margin of 40. The left slot spans x 40..480 and
        // the right slot x 520..960, both y 40..760.
        int margin = Math.max(1, Math.min(width, height) / 20);
        // A photo missing from the engine leaves that half showing the template.
        drawPhoto(canvas, photo(-10L), new Rect(margin, margin, width / 2 - margin / 2, height - margin));
        drawPhoto(canvas, photo(-11L), new Rect(width / 2 + margin / 2, margin, width - margin, height - margin));
        return collage;
    }

    private static Bitmap photo(long imageId) {
        EngineImageInput input = ViewEngine.getInstance().getImage(imageId);
        return input != null ? input.getBitmap() : null;
    }

    /** Fits the photo into the slot, centred. */
    private static void drawPhoto(Canvas canvas, Bitmap photo, Rect slot) {
        if (photo == null || slot.width() <= 0 || slot.height() <= 0) {
            return;
        }
        // The smaller ratio keeps the aspect ratio and fits the whole photo, enlarging small ones
        // too. For example, a 1200x1600 photo in a 440x720 slot scales by min(0.367, 0.45) to
        // 440x587 and sits 66 pixels below the slot top.
        float scale = Math.min((float) slot.width() / photo.getWidth(), (float) slot.height() / photo.getHeight());
        int width = Math.max(1, Math.round(photo.getWidth() * scale));
        int height = Math.max(1, Math.round(photo.getHeight() * scale));
        Bitmap fitted = Bitmap.createScaledBitmap(photo, width, height, true);
        canvas.drawBitmap(fitted, slot.left + (slot.width() - width) / 2, slot.top + (slot.height() - height) / 2, null);
    }

    /** The collage's picture as a JPEG file in the cache folder; null without a picture. */
    public String getImagePath(int position) {
        Bitmap bitmap = getBitmap(position);
        if (bitmap == null) {
            return null;
        }
        Collage collage = collages.get(position);
        if (collage.imagePath == null) {
            // The name joins the position and the template key. The path is cached on the Collage,
            // so the file is written only once per collage.
            File file = new File(context.getCacheDir(), "collage_" + position + "_" + collage.template.key + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // If compress fails, no path is stored and null is returned, so the next call
                // tries again.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    collage.imagePath = file.getAbsolutePath();
                }
            } catch (IOException e) {
                // An open or write error gives null without caching a path.
                return null;
            }
        }
        return collage.imagePath;
    }

    /** Drops the pictures; the pages stay. */
    public void release() {
        for (Collage collage : collages) {
            // Bitmaps are dropped, not recycled; getBitmap composes them again when a page needs
            // one.
            collage.bitmap = null;
        }
    }

    @Override
    public int getCount() {
        return collages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its ImageView itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The first time a page is shown, its collage is composed here, on the thread that
        // instantiates the page.
        view.setImageBitmap(getBitmap(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager recreate every page on each notifyDataSetChanged, so pages
        // shifted by a Front insert show the right collage.
        return POSITION_NONE;
    }
}
