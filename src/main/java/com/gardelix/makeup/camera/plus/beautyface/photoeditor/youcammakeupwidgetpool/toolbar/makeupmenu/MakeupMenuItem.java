/*
 * Makeup menu row with an icon, a title and a click action, tied to a makeup mode, a beauty mode
 * and a sub type. Its activated look is not stored: it is computed from StatusManager every time
 * the row binds. performClick runs the click action without a view. Identity and the two resource
 * ids come from MenuIdItem.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.List;

public class MakeupMenuItem<VH extends MakeupMenuItem.MenuItemViewHolder> extends MenuIdItem<VH> {
    private final View.OnClickListener clickListener;
    private final MakeupMode makeupMode;
    private final BeautyMode beautyMode;
    private ItemSubType subType;
    /**
     * In this form the sub type stays NONE.
     */
    MakeupMenuItem(int iconResId, int textResId, View.OnClickListener clickListener, MakeupMode makeupMode, BeautyMode beautyMode) {
        super(iconResId, textResId);
        subType = ItemSubType.NONE;
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.beautyMode = beautyMode;
    }

    /**
     * The sub type comes from the caller; FACE_CONTOUR items use it to decide activation.
     */
    MakeupMenuItem(int iconResId, int textResId, View.OnClickListener clickListener, MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subType) {
        super(iconResId, textResId);
        this.subType = ItemSubType.NONE;
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.beautyMode = beautyMode;
        this.subType = subType;
    }

    /**
     * The beauty mode is UNDEFINED, so the item is activated only if its makeup mode is LOOKS and
     * LOOKS is the current mode.
     */
    public MakeupMenuItem(int iconResId, int textResId, View.OnClickListener clickListener, MakeupMode makeupMode) {
        this(iconResId, textResId, clickListener, makeupMode, BeautyMode.UNDEFINED);
    }

    /** The label flag is kept by MakeupMenuItem2; a plain item shows no label. */
    public MakeupMenuItem(int iconResId, int textResId, View.OnClickListener clickListener, boolean showLabel) {
        this(iconResId, textResId, clickListener, MakeupMode.UNDEFINED, BeautyMode.UNDEFINED);
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
        // Always builds a MenuItemViewHolder whatever VH is; a subclass that needs another holder
        // type overrides this, as SubItem does.
        return (VH) new MenuItemViewHolder(view, adapter);
    }

    @SuppressWarnings("unchecked")
    public void bindMakeupHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MenuItemViewHolder holder, int position, List payloads) {
        // Casts and calls bindViewHolder, so subclass overrides of binding take part.
        bindViewHolder(adapter, (VH) holder, position, payloads);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }

    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible iFlexible) {
        // Rebinds only when the title resource differs, so a change of icon alone is not redrawn.
        // The argument is cast, so it must be a MakeupMenuItem.
        MakeupMenuItem<?> item = (MakeupMenuItem<?>) iFlexible;
        return getTextResId() != item.getTextResId();
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, VH holder, int position, List<Object> payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        // Read once so that the activated state and the title style agree.
        boolean activated = isActivated();
        holder.itemView.setActivated(activated);
        holder.icon.setImageResource(getIconResId());
        holder.title.setText(getTextResId());
        holder.title.setTextAppearance(holder.title.getContext(), activated ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText);
        Drawable drawable = holder.icon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            // A running animation is left alone. Otherwise setVisible with restart true resets it
            // to its first frame before start.
            if (!animationDrawable.isRunning()) {
                animationDrawable.setVisible(true, true);
                animationDrawable.start();
            }
        }
    }

    /**
     * FACE_CONTOUR items compare only their sub type with StatusManager's. Other items are active
     * when their defined beauty mode is the current one, or when they are LOOKS items and LOOKS is
     * current. Example: an item with UNDEFINED beauty and a makeup mode other than LOOKS is never
     * active.
     */
    boolean isActivated() {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return subType == StatusManager.getInstance().getItemSubType();
        }
        return (beautyMode != BeautyMode.UNDEFINED && beautyMode == StatusManager.getInstance().getBeautyMode())
                || (makeupMode == MakeupMode.LOOKS && makeupMode == StatusManager.getInstance().getMakeupMode());
    }

    public void performClick() {
        // The listener gets null as its view, so it must not depend on one.
        clickListener.onClick(null);
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public ItemSubType getSubType() {
        return subType;
    }

    /**
     * Views looked up once by id from the row layout.
     */
    static class MenuItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        ImageView icon;
        TextView title;
        TextView adText;

        MenuItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            icon = (ImageView) view.findViewById(R.id.makeup_menu_item_icon);
            title = (TextView) view.findViewById(R.id.makeup_menu_item_title);
            adText = (TextView) view.findViewById(R.id.makeup_menu_item_ad);
        }
    }
}
