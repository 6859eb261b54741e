/*
 * Shows the live camera's makeup categories as a list in a RecyclerView backed by a
 * FlexibleAdapter, and passes a tapped category on to the category controller and the camera.
 * onCreateView must run first to inflate rootView. onActivityCreated then reads the
 * media-buttons-only flag from the launching intent, adjusts margins and, if permissions pass,
 * builds the items and the adapter. The eyebrow entry carries a red dot until the user has opened
 * it once: the stored flag is read on an I/O thread and applied on the main thread, and the first
 * click sets it. The static videoMode flag is shared by every instance and picks the icon border
 * drawn at bind time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class LiveMakeupMenuPanel extends LiveMakeupPanel implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener
{
    /**
     * Master order of the menu. setupRecyclerView copies it and filters it by the controller's
     * categories, and since retainAll keeps the receiving list's order, entries always appear in
     * this order.
     */
    public static final List<LiveCategoryCtrl.LiveCategory> liveCategories;
    /**
     * Static, so a change made through one panel applies to every instance at its next bind,
     * although setVideoMode only refreshes its own adapter.
     */
    private static boolean videoMode;
    private eu.davidea.flexibleadapter.FlexibleAdapter<MakeupCategoryItem> adapter;
    /**
     * Mirrors the stored preference. While false, the eyebrow item shows its red dot; once true,
     * clicks no longer touch the preference.
     */
    private boolean eyeBrowTipShown;
    /**
     * Null until setCategories runs. The adapter is built on this same list object, so replacing
     * it in setCategories also needs updateDataSet.
     */
    private List<MakeupCategoryItem> items;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * True when the intent hides the tool view; it zeroes the root margins and switches the button
     * type to NO_BUTTON.
     */
    private boolean showMediaButtonsOnly;
    private ClickDebouncer clickDebouncer;
    /** Takes the category a menu entry picks; set by the category bar that owns this menu. */
    private LiveCategoryCtrl categoryCtrl;
    
    static {
        liveCategories = ImmutableList.of(LiveCategoryCtrl.LiveCategory.FOUNDATION, LiveCategoryCtrl.LiveCategory.BLUSH, LiveCategoryCtrl.LiveCategory.LIP_COLOR, LiveCategoryCtrl.LiveCategory.EYE_LINER, LiveCategoryCtrl.LiveCategory.EYELASHES, LiveCategoryCtrl.LiveCategory.EYE_SHADOW, LiveCategoryCtrl.LiveCategory.EYE_BROW, LiveCategoryCtrl.LiveCategory.EYE_CONTACT, LiveCategoryCtrl.LiveCategory.CONTOUR, LiveCategoryCtrl.LiveCategory.HIGHLIGHT);
    }

    /**
     * Called on the main thread with the stored flag: each EYE_BROW item gets a red dot exactly
     * when the tip has not been shown. A full refresh then rebinds the rows, since the items
     * changed without the adapter being told. With no adapter yet, the state waits in the items
     * and shows when they are first bound.
     */
    private void applyEyeBrowPreference(final Iterable<MakeupCategoryItem> iterable, final Boolean tipShown) throws Exception {
        eyeBrowTipShown = tipShown;
        for (final MakeupCategoryItem makeupCategoryItem : iterable) {
            switch (makeupCategoryItem.category) {
                default: {
                    continue;
                }
                case EYE_BROW: {
                    makeupCategoryItem.setRedDotVisible(!eyeBrowTipShown);
                    continue;
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The cast assumes the parent supplies MarginLayoutParams. requestLayout is needed because
     * changing the params in place does not trigger a new layout pass.
     */
    private void applyLayoutMargins() {
        if (showMediaButtonsOnly) {
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)rootView.getLayoutParams();
            marginLayoutParams.setMargins(0, 0, 0, 0);
            rootView.requestLayout();
        }
    }

    /**
     * -1 marks a category without an icon, which bindViewHolder turns into a cleared image.
     * EYELASHES and MASCARA share one drawable.
     */
    private int getCategoryIconRes(final LiveCategoryCtrl.LiveCategory liveCategory) {
        switch (liveCategory) {
            default: {
                return -1;
            }
            case EYE_LINER:
                return R.drawable.icon_makeup_eyeliner;
            case EYELASHES:
            case MASCARA:
                return R.drawable.icon_makeup_eyelashes;
            case EYE_SHADOW:
                return R.drawable.icon_makeup_eyeshadow;
            case LIP_COLOR:
                return R.drawable.icon_makeup_lipcolor;
            case BLUSH:
                return R.drawable.icon_makeup_blush;
            case EYE_BROW:
                return R.drawable.icon_makeup_eyebrow;
            case EYE_CONTACT:
                return R.drawable.icon_makeup_eyecolor;
            case FOUNDATION:
                return R.drawable.icon_makeup_foundation;
            case HIGHLIGHT:
                return R.drawable.btn_cam_mkmenu_highlight;
            case CONTOUR:
                return R.drawable.btn_cam_mkmenu_contour;
        }
    }

    /**
     * Unlisted categories and NONE map to an empty string, so a recycled row never keeps an older
     * label.
     */
    private int getCategoryTitleRes(final LiveCategoryCtrl.LiveCategory liveCategory) {
        switch (liveCategory) {
            default: {
                return R.string.empty_string;
            }
            case EFFECTS: {
                return R.string.bottomToolBarTab_EFFECTS;
            }
            case LOOKS: {
                return R.string.bottomToolBarTab_LOOKS;
            }
            case HAIR: {
                return R.string.bottomToolBarTab_HAIR;
            }
            case EYE_LINER: {
                return R.string.beautifier_eye_lines;
            }
            case EYELASHES: {
                return R.string.beautifier_eye_lashes;
            }
            case MASCARA: {
                return R.string.eyelashes_category_mascara;
            }
            case EYE_SHADOW: {
                return R.string.beautifier_eye_shadow;
            }
            case LIP_COLOR: {
                return R.string.beautifier_lip_stick;
            }
            case BLUSH: {
                return R.string.beautifier_complexion;
            }
            case EYE_BROW: {
                return R.string.beautifier_eye_brow;
            }
            case EYE_CONTACT: {
                return R.string.beautifier_eye_contact;
            }
            case FOUNDATION: {
                return R.string.beautifier_skin_whiten;
            }
            case HAIR_COLOR: {
                return R.string.beautifier_hair_color;
            }
            case HIGHLIGHT: {
                return R.string.beautifier_face_highlight;
            }
            case CONTOUR: {
                return R.string.beautifier_face_contour;
            }
            case NONE: {
                return R.string.empty_string;
            }
        }
    }

    /**
     * n is the adapter position and is used directly as an index into items, which holds because
     * the adapter was built on that very list. The red dot is cleared before the category is
     * passed on.
     */
    private void handleItemClick(final int n, final View view) {
        onEyeBrowItemSelected(this.items, n);
        if (this.categoryCtrl != null) {
            this.categoryCtrl.selectCategory(this.items.get(n).getCategory());
        }
        // The feature's tab (MAKEUP) is the one selected already: the camera opens the feature's panel.
        this.makeupCamera.onCategorySelected(this.items.get(n).getCategory());
    }

    // Reads the stored eyebrow flag off the main thread, then updates the red dots.
    private void loadEyeBrowPreference(final Iterable<MakeupCategoryItem> iterable) {
        // The subscription is handed to addDisposable. On error, ERROR_CONSUMER receives it and
        // the dots stay as setCategories left them, hidden.
        this.addDisposable(Single.fromCallable((Callable<Boolean>)LiveMakeupMenuPanel::readEyeBrowPreference).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) tipShown -> this.applyEyeBrowPreference(iterable, tipShown), RxSchedulers.ERROR_CONSUMER));
    }

    // The first click on the eyebrow item clears its red dot for good.
    private void onEyeBrowItemSelected(final List<MakeupCategoryItem> list, final int n) {
        // Only the first eyebrow click while the flag is false writes the preference; the
        // in-memory flag makes every later click skip this block.
        if (!eyeBrowTipShown && LiveCategoryCtrl.LiveCategory.EYE_BROW == list.get(n).category) {
            eyeBrowTipShown = true;
            list.get(n).setRedDotVisible(false);
            PreferenceHelper.setEyeBrowTipShown();
        }
    }

    /**
     * Static so it can serve as the Callable; it runs on the I/O scheduler, off the main thread.
     */
    private static Boolean readEyeBrowPreference() throws Exception {
        return PreferenceHelper.isEyeBrowTipShown();
    }

    /**
     * Does nothing when either the activity or the fragment permission check fails, which leaves
     * adapter and recyclerView null. Items are built only when empty, so a list set earlier
     * through setCategories is kept. Example: if the controller offers HAIR, BLUSH and FOUNDATION,
     * the copy of liveCategories is reduced to FOUNDATION, BLUSH in that order, and HAIR is
     * dropped because it is not in the master list.
     */
    private void setupRecyclerView() {
        if (PermissionChecker.allOf(PermissionChecker.forActivity(this.getActivity()), PermissionChecker.forFragment(this)).pass()) {
            if (CollectionUtils.isEmpty((Collection)this.items)) {
                final List<LiveCategoryCtrl.LiveCategory> newArrayList = Lists.newArrayList(LiveMakeupMenuPanel.liveCategories);
                if (this.categoryCtrl != null) {
                    newArrayList.retainAll(this.categoryCtrl.getCategories());
                }
                this.setCategories(newArrayList);
                // Runs after setCategories so the loaded flag lands on the items the adapter is
                // about to show.
                this.loadEyeBrowPreference(this.items);
            }
            // The adapter wraps items directly, and this panel registers as the listener for its
            // item clicks.
            this.adapter = new eu.davidea.flexibleadapter.FlexibleAdapter<MakeupCategoryItem>(this.items);
            this.adapter.addListener(this);
            this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.live_makeup_menu_recycler_view);
            this.recyclerView.setAdapter(this.adapter);
        }
    }

    public void reset() {
    }

    @Override
    public boolean onItemClick(final View view, final int n) {
        // The debouncer drops clicks that come too soon after another. handleItemClick receives
        // the view the debouncer passes on.
        this.getClickDebouncer().wrap(clickedView -> this.handleItemClick(n, clickedView)).onClick(view);
        return false;
    }
    
    public boolean isAvailable() {
        return true;
    }
    
    public String getTitle() {
        return "";
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        VideoConsultationPanelButtonUnit.Type type;
        // Media-buttons-only mode asks for NO_BUTTON; otherwise NONE.
        if (this.showMediaButtonsOnly) {
            type = VideoConsultationPanelButtonUnit.Type.NO_BUTTON;
        }
        else {
            type = VideoConsultationPanelButtonUnit.Type.NONE;
        }
        return type;
    }
    
    /**
     * Null until setupRecyclerView passes its permission check.
     */
    public View getRecyclerView() {
        return this.recyclerView;
    }
    
    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // Must be read before applyLayoutMargins and setupRecyclerView, which both depend on this
        // flag and on rootView. The activity is attached by this point.
        this.showMediaButtonsOnly = CameraCtrl.isToolViewHidden(getActivity().getIntent());
        this.applyLayoutMargins();
        this.setupRecyclerView();
    }
    
    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Not attached to the parent here; the fragment host adds it. rootView is kept for the
        // margin change and the RecyclerView lookup.
        this.rootView = layoutInflater.inflate(R.layout.panel_live_cam_makeup_menu, viewGroup, false);
        return this.rootView;
    }
    
    /**
     * Each category becomes a fresh item with its red dot off. The adapter is updated in place
     * only when it exists; before setupRecyclerView runs, the new list is simply used when the
     * adapter is built.
     */
    public void setCategories(final List<LiveCategoryCtrl.LiveCategory> list) {
        this.items = new ArrayList<MakeupCategoryItem>();
        final Iterator<LiveCategoryCtrl.LiveCategory> iterator = list.iterator();
        while (iterator.hasNext()) {
            this.items.add(new MakeupCategoryItem(iterator.next()));
        }
        if (this.adapter != null) {
            this.adapter.updateDataSet(this.items, false);
        }
    }
    
    void setCategoryCtrl(final LiveCategoryCtrl categoryCtrl) {
        this.categoryCtrl = categoryCtrl;
    }

    /**
     * Created lazily on the first click. An activity that implements ActivityWithTasks supplies
     * one shared debouncer, so its panels debounce together; otherwise the panel keeps its own.
     */
    private ClickDebouncer getClickDebouncer() {
        if (clickDebouncer == null) {
            clickDebouncer = getActivity() instanceof ClickDebouncer.ActivityWithTasks
                    ? ((ClickDebouncer.ActivityWithTasks) getActivity()).getClickDebouncer() : new ClickDebouncer();
        }
        return clickDebouncer;
    }

    public void setVideoMode(final boolean videoMode) {
        LiveMakeupMenuPanel.videoMode = videoMode;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Inner, not static, so binding can reach the panel's icon and title lookups, its resources
     * and the shared videoMode.
     */
    private final class MakeupCategoryItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem
    {
        private final LiveCategoryCtrl.LiveCategory category;
        private boolean redDotVisible;
        
        MakeupCategoryItem(final LiveCategoryCtrl.LiveCategory category) {
            this.category = category;
        }
        
        @Override
        public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int n, final List list) {
            this.bindViewHolder(adapter, (MakeupItemViewHolder) holder, n, list);
        }
        
        @Override
        public int getLayoutRes() {
            return R.layout.unit_live_makeup_menu_item;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return this.createItemViewHolder(view, adapter);
        }

        public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, final MakeupItemViewHolder makeupItemViewHolder, final int n, final List<Object> list) {
            if (LiveMakeupMenuPanel.this.getCategoryIconRes(this.getCategory()) != -1) {
                makeupItemViewHolder.imageView.setImageResource(LiveMakeupMenuPanel.this.getCategoryIconRes(this.getCategory()));
            }
            else {
                // A null drawable clears whatever image a recycled row showed before.
                makeupItemViewHolder.imageView.setImageDrawable(null);
            }
            // The border is chosen at each bind from the static videoMode, which is why
            // setVideoMode triggers a full refresh.
            makeupItemViewHolder.imageView.setBackground(LiveMakeupMenuPanel.this.getResources().getDrawable(LiveMakeupMenuPanel.videoMode ? R.drawable.live_cam_feature_icon_border_video : R.drawable.live_cam_feature_icon_border));
            makeupItemViewHolder.nameView.setText(LiveMakeupMenuPanel.this.getCategoryTitleRes(this.getCategory()));
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not shift
            // when the dot hides.
            makeupItemViewHolder.redDotView.setVisibility(this.redDotVisible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Items compare by category alone, so two items made for the same category count as equal
         * to the adapter.
         */
        @Override
        public boolean equals(final Object o) {
            return o instanceof MakeupCategoryItem && this.category == ((MakeupCategoryItem)o).category;
        }
        
        public LiveCategoryCtrl.LiveCategory getCategory() {
            return this.category;
        }

        public MakeupItemViewHolder createItemViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new MakeupItemViewHolder(view, adapter);
        }

        void setRedDotVisible(final boolean redDotVisible) {
            this.redDotVisible = redDotVisible;
        }
    }
    
    /**
     * Looks up the icon, label and red dot views once per holder, so binding only sets their
     * content.
     */
    private final class MakeupItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder
    {
        private final ImageView imageView;
        private final TextView nameView;
        private final View redDotView;
        
        MakeupItemViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            this.imageView = (ImageView)view.findViewById(R.id.liveMakeupImage);
            this.nameView = (TextView)view.findViewById(R.id.liveMakeupName);
            this.redDotView = view.findViewById(R.id.liveMakeupRedDot);
        }
    }
}
