/*
 * Menu row that builds on MakeupMenuItem's binding and then sets the activated state, icon, title
 * and an optional label, starting the icon if it is an AnimationDrawable. The bind entry points
 * all end in bindMenuHolder, which runs the parent's bindMakeupHolder first and then overwrites
 * those views. shouldNotifyChange compares only text resource ids.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.util.List;

public class MakeupMenuItem2 extends MakeupMenuItem {
    private final boolean showLabel;

    /**
     * All bind entry points route to bindItemViewHolder or its shared body; the remaining casts
     * expect a MakeupMenuItemViewHolder.
     */
    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // A holder of another type skips bindItemViewHolder and goes straight to bindMenuHolder,
        // so an override of bindItemViewHolder is not used for it.
        if (holder instanceof MakeupMenuItemViewHolder) {
            bindItemViewHolder(adapter, (MakeupMenuItemViewHolder) holder, position, payloads);
        } else {
            bindMenuHolder(adapter, (MakeupMenuItem.MenuItemViewHolder) holder, position, payloads);
        }
    }

    @Override
    public void bindMakeupHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MakeupMenuItem.MenuItemViewHolder holder, int position, List payloads) {
        // bindMenuHolder calls super.bindMakeupHolder rather than this override, which keeps the
        // two from calling each other without end.
        bindItemViewHolder(adapter, (MakeupMenuItemViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List payloads) {
        bindItemViewHolder(adapter, (MakeupMenuItemViewHolder) holder, position, payloads);
    }

    @Override
    public MakeupMenuItemViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    public MakeupMenuItem2(int icon, int textResId, View.OnClickListener listener, boolean showLabel) {
        // Both modes default to UNDEFINED here.
        this(icon, textResId, listener, MakeupMode.UNDEFINED, BeautyMode.UNDEFINED, showLabel);
    }

    public MakeupMenuItem2(int icon, int textResId, View.OnClickListener listener, MakeupMode mode) {
        // Items made with a mode never show the label.
        this(icon, textResId, listener, mode, BeautyMode.UNDEFINED, false);
    }

    MakeupMenuItem2(int icon, int textResId, View.OnClickListener listener, MakeupMode mode, BeautyMode beautyMode, boolean showLabel) {
        super(icon, textResId, listener, mode, beautyMode);
        this.showLabel = showLabel;
    }

    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible otherItem) {
        // The cast needs the other item to be a MakeupMenuItem2; a change of icon alone does not
        // count as a change.
        return getTextResId() != ((MakeupMenuItem2)otherItem).getTextResId();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }

    public MakeupMenuItemViewHolder newViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new MakeupMenuItemViewHolder(view, adapter);
    }

    public void bindItemViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MakeupMenuItemViewHolder holder, int position, List payloads) {
        bindMenuHolder(adapter, holder, position, payloads);
    }

    private void bindMenuHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MakeupMenuItem.MenuItemViewHolder holder, int position, List payloads) {
        // The parent binds first, so anything it sets on these same views is overwritten by the
        // lines below.
        super.bindMakeupHolder(adapter, holder, position, payloads);
        holder.itemView.setActivated(isActivated());
        holder.icon.setImageResource(getIconResId());
        holder.title.setText(getTextResId());
        // INVISIBLE rather than GONE keeps the label's space, so rows with and without it stay the
        // same size.
        holder.adText.setVisibility(showLabel ? View.VISIBLE : View.INVISIBLE);

        Drawable background = holder.icon.getDrawable();
        if (background instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) background;
            // An animation that is already running is left alone, so a rebind does not restart it;
            // otherwise setVisible with restart true resets it to the first frame before start.
            if (!animationDrawable.isRunning()){
                animationDrawable.setVisible(true, true);
                animationDrawable.start();
            }
        }
    }

    static class MakeupMenuItemViewHolder extends MakeupMenuItem.MenuItemViewHolder {
        MakeupMenuItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
