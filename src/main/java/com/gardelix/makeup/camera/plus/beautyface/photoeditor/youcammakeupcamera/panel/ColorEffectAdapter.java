/*
 * Shows a list of color effect thumbnails for a live camera screen and builds one item per effect.
 * The constructor pairs thumbnail and preview path lists by index into EffectItem objects and
 * hands them to the base adapter. Each item takes its effect info from SelfieEffectManager, except
 * the "ORIGINAL" and "NATURAL" entries, which get a bare info entry. Every position is bound by a
 * grid holder that loads the thumbnail with the shared image loader. Both holder creation and
 * binding read a static, weakly held camera view to pick video variants when the camera is ready.
 * A main-looper handler refreshes the whole list when it receives message 1.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.selfie.EffectUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.selfie.SelfieEffectManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ColorEffectAdapter extends ItemListAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.ViewHolder> {

    /**
     * Static, so every adapter instance shares one camera view, and each constructor call replaces
     * it. It is held weakly, so this field alone does not keep the view from being collected.
     */
    private static WeakReference<LiveCameraView> cameraViewRef;

    public List<EffectItem> effectItems;

    /**
     * Bound to the main looper, so a message sent from any thread runs notifyDataSetChanged on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new ColorEffectAdapter.MessageCallback());

    private final ActivityImageLoader imageLoader;

    private final SelfieEffectManager effectManager = SelfieEffectManager.getInstance();

    public ColorEffectAdapter(Activity activity, LiveCameraView view) {
        super(activity, Arrays.asList(ViewType.values()));
        imageLoader = ActivityImageLoader.create(activity);
        imageLoader.setFadeInEnabled(false);
        effectItems = ColorEffectAdapter.createEffectItems(effectManager);
        replaceItems(effectItems);
        // The view is assigned after replaceItems, so any binding that runs inside that call reads
        // the previous static view, or null on first use or once that view is gone.
        ColorEffectAdapter.cameraViewRef = new WeakReference<>(view);
    }

    /**
     * The loop length comes from the thumbnail list, so the preview list needs at least as many
     * entries, or get(i) throws IndexOutOfBoundsException; the two lists must also line up index
     * by index.
     */
    private static List<EffectItem> createEffectItems(final SelfieEffectManager effectManager) {
        List<EffectItem> list = new ArrayList<>();
        final List<String> paths = EffectUtility.getThumbnailPaths();
        final List<String> previewNames = EffectUtility.getLivePreviewPaths();

        for (int i = 0; i < paths.size(); i++) {
            list.add(new EffectItem(paths.get(i), previewNames.get(i), effectManager));
        }
        return list;
    }

    /**
     * Scans linearly and returns the position of the first item whose title equals name, or -1 if
     * none does. The name must not be null, since equals is called on it.
     */
    public int indexOfEffect(String name) {
        int i = 0;
        for (EffectItem item : items) {
            if (name.equals(item.getTitle())) {
                return i;
            }
            i++;
        }

        return -1;
    }

    private final class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 1 triggers notifyDataSetChanged(). After that call, control falls through to
            // default, so every message returns false whether or not it was handled.
            switch (msg.what) {
                case 1:
                    notifyDataSetChanged();
                default:
                    return false;
            }
        }
    }

    public static class EffectItem implements ItemListAdapter.ListItem {
        private final String thumbnailPath;
        private final SelfieEffectManager.EffectInfo effectInfo;
        /**
         * Stays "ORIGINAL" for effect-backed items and changes only for the two plain entries,
         * where getName reads it.
         */
        private String key = "ORIGINAL";
        private boolean original;

        public EffectItem(String path, String name, SelfieEffectManager selfieEffectManager) {
            thumbnailPath = path;
            // "ORIGINAL" and "NATURAL" have no effect behind them, so they get a bare info entry
            if (name.equals("ORIGINAL") || name.equals("NATURAL")) {
                effectInfo = new SelfieEffectManager.EffectInfo();
                // The display name of a plain entry is its thumbnail path, so getTitle and
                // indexOfEffect match these entries by path rather than by label.
                effectInfo.displayName = thumbnailPath;
                key = name;
                original = true;
            } else {
                effectInfo = selfieEffectManager.getEffectInfo(name);
            }
        }

        /**
         * A plain entry gets a localized label chosen by its key; for example, key "NATURAL"
         * returns the common_natural string. Any other key falls through to the common_original
         * string.
         */
        public String getName() {
            if (original) {
                switch (key) {
                    case "NATURAL":
                        return Globals.getAppContext().getString(R.string.common_natural);
                    case "ORIGINAL":
                    default:
                        return Globals.getAppContext().getString(R.string.common_original);
                }
            }
            return SelfieEffectManager.getDisplayName(effectInfo, false);
        }

        public String getTitle() {
            return effectInfo.displayName;
        }

        /**
         * Both plain entries report "Natural", including ORIGINAL. An effect item returns
         * "Unknown" if its info, the inner info, or that info's name is null.
         */
        public String getFilterName() {
            if (original) return "Natural";

            if (effectInfo == null || effectInfo.info == null || effectInfo.info.name == null) {
                return "Unknown";
            }

            return effectInfo.info.name;
        }

        /**
         * Returns null for plain entries, which have no effect object, so callers must handle a
         * null mode.
         */
        public IBeautyFilter2.EffectMode getEffectMode() {
            return isOriginal() ? null : effectInfo.effect.getMode();
        }

        public boolean isOriginal() {
            return original;
        }
    }

    /**
     * Subclasses fill their views from an EffectItem in bind, using the loader the adapter passes
     * in.
     */
    abstract static class ViewHolder extends HolderTypeFactory.TriggerEvent {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(EffectItem item, ActivityImageLoader imageLoader);

        final static class GridViewHolder extends ViewHolder {
            private static final int respId = R.layout.camera_effect_grid_item;

            private final ImageView photo;
            private final TextView nameView;
            private final ImageView checkView;

            GridViewHolder(View itemView) {
                super(itemView);
                photo = (ImageView) findView(R.id.effectGridPhoto);
                nameView = (TextView) findView(R.id.effectThumbName);
                checkView = (ImageView) findView(R.id.effectGridCheck);
            }

            @Override
            void bind(EffectItem item, ActivityImageLoader imageLoader) {
                imageLoader.displayUrl(item.thumbnailPath, photo);
                nameView.setText(item.getName());
                // The drawable is chosen on every bind, so a rebind after the camera becomes ready
                // switches to the video selection drawable.
                checkView.setImageDrawable(ResourceUtils.getDrawable(cameraViewRef.get().isCameraReady()
                        ? R.drawable.image_selector_camera_thumbnail_selected_video
                        : R.drawable.image_selector_camera_thumbnail_selected));
            }
        }

        final static class NoneViewHolder extends ViewHolder {
            private static final int respId = R.layout.item_color_effect_none;

            NoneViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Intentionally empty: this layout shows nothing that depends on the item.
             */
            @Override
            void bind(EffectItem item, ActivityImageLoader imageLoader) {
            }
        }
    }

    /**
     * Every position reports FILTER, so holders are created only by the FILTER factory.
     */
    @Override
    public int getItemViewType(int position) {
        return ViewType.FILTER.ordinal();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The base adapter binds first, and then the holder fills in item-specific content with
        // the shared loader.
        super.onBindViewHolder(viewHolder, position);
        viewHolder.bind(this.getItem3(position), this.imageLoader);
    }

    /**
     * The constructor passes all values to the base adapter in declaration order, and
     * getItemViewType returns an ordinal of this enum.
     */
    private enum ViewType implements HolderTypeFactory.PaletteViewType<ViewHolder> {
        NONE {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                return new ViewHolder.NoneViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(ViewHolder.NoneViewHolder.respId, viewGroup, false));
            }
        },
        FILTER {
            @Override
            public ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                // Consultation mode overrides both layouts. Otherwise the video grid layout is
                // used when the camera is ready, and the plain grid layout when it is not. The
                // inflater argument is ignored; inflation uses the parent's context with attach
                // set to false.
                int respId = cameraViewRef.get().isCameraReady() ? R.layout.camera_effect_grid_item_video : ViewHolder.GridViewHolder.respId;

                return new ViewHolder.GridViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? R.layout.item_color_effect_consultation : respId, viewGroup, false));
            }
        }
    }
}
