/*
 * Holds a list of LookEntry for a RecyclerView and renders each one in code-built item views, with
 * the original look at position 0. loadLookLists returns a Single that reads PanelDataCenter off
 * the main thread, using the mode and selection captured when it is called. The subscriber hands
 * the resulting LookLists to setLookLists, which replaces the list and favourites, maps the
 * selection back to a position and redraws everything. Selection is only an index,
 * selectedPosition. Download progress is pushed per guid by updateProgress and cleared by
 * refreshItem. bindState picks the state text in a fixed order of priority.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SoftInputUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;

/**
 * The looks of the photo editor: the original (no look) first, then the looks of the current mode.
 * Keeps the selection, the favourites, the edit (delete) mode and the download progress of each look.
 */
public class LooksImageAdapter extends RecyclerView.Adapter<LooksImageAdapter.ViewHolder> {

    /**
     * Guid of the entry made by originalLook. Its type is NONE and both purchase flags are false,
     * so isEditable, isUserLook and the paid checks are all false for it.
     */
    public static final String ORIGINAL_LOOK_GUID = "default_original_looks";

    /** ALL shows every look of the editor; USER only the user's own and favourite looks. */
    public enum Mode {
        ALL, USER
    }

    public interface OnItemTouchListener {
        /**
         * The return value is passed back from the item's own touch listener, so true consumes the
         * event. position comes from getAdapterPosition at touch time, which RecyclerView reports
         * as NO_POSITION while changes are pending.
         */
        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** Purchase state of a look. */
    public static final class LookItem {
        private final boolean paid;
        private final boolean premium;

        /**
         * loadLookLists builds paid as "locked and not premium", so a loaded look never has both
         * flags set.
         */
        public LookItem(boolean paid, boolean premium) {
            this.paid = paid;
            this.premium = premium;
        }

        /** Sold on its own. */
        public boolean isPaid() {
            return paid;
        }

        /** Part of the subscription. */
        public boolean isPremium() {
            return premium;
        }
    }

    /** The looks and favourites loaded for one mode; selectedGuid is reselected when not null. */
    public static final class LookLists {
        final List<LookEntry> looks;
        final Set<String> favorites;
        /**
         * Null means setLookLists keeps the current position if it is still in range.
         */
        final String selectedGuid;

        LookLists(List<LookEntry> looks, Set<String> favorites, String selectedGuid) {
            this.looks = looks;
            this.favorites = favorites;
            this.selectedGuid = selectedGuid;
        }

        public List<LookEntry> getLooks() {
            return looks;
        }
    }

    /** Renames a look the user made with the name typed in. */
    public abstract static class LookNameCallback implements SoftInputUtils.InputCallback {
        private final YMKPrimitiveData.LookPrimitive look;

        protected LookNameCallback(YMKPrimitiveData.LookPrimitive look) {
            this.look = look;
        }

        public void onNameChanged(String name) {
            // A null look or empty name leaves the stored name alone. A name made only of spaces
            // passes this check and is stored trimmed, as an empty string.
            if (look != null && !TextUtils.isEmpty(name)) {
                PanelDataCenter.setLookName(look.getGuid(), name.trim());
            }
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView state;

        ViewHolder(LinearLayout itemView, ImageView thumbnail, TextView name, TextView state) {
            super(itemView);
            this.thumbnail = thumbnail;
            this.name = name;
            this.state = state;
        }
    }

    /**
     * Starts with the original look only. loadLookLists puts the original look first in every list
     * it builds, so it stays at position 0.
     */
    private final List<LookEntry> looks = new ArrayList<>();
    /**
     * Guids of favourite looks. addFavorite and removeFavorite change this set without notifying,
     * so the caller redraws the item afterwards.
     */
    private final Set<String> favorites = new HashSet<>();
    private Mode mode = Mode.ALL;
    /**
     * An index, not a guid, so it has to be remapped whenever the list is replaced; setLookLists
     * does this.
     */
    private int selectedPosition;
    private boolean editMode;
    private OnItemTouchListener touchListener;

    /**
     * Until the first setLookLists call the list holds only the original look, which is also the
     * selection at position 0.
     */
    public LooksImageAdapter() {
        looks.add(originalLook());
    }

    public static LookEntry getLook(List<LookEntry> looks, int position) {
        // Returns null instead of throwing for a null list or an out-of-range position; for
        // example, position 3 of a 3-item list gives null.
        return looks != null && position >= 0 && position < looks.size() ? looks.get(position) : null;
    }

    private static LookEntry originalLook() {
        return new LookEntry(new YMKPrimitiveData.LookPrimitive(ORIGINAL_LOOK_GUID), PanelDataCenter.LookType.NONE, new LookItem(false, false));
    }

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        touchListener = listener;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public List<LookEntry> getLooks() {
        // A read-only view of the live list, so it reflects later setLookLists calls.
        return Collections.unmodifiableList(looks);
    }

    /**
     * Reads the looks of the current mode from the database (call off the main thread). With
     * keepSelection the selected look stays selected after {@link #setLookLists}; without it the
     * caller sets the selection.
     */
    public Single<LookLists> loadLookLists(final boolean keepSelection) {
        // Mode and selection are read now, on the caller's thread, so a later setMode or a
        // selection change doesn't alter this load.
        final Mode loadMode = mode;
        final LookEntry selected = getSelectedLook();
        return Single.fromCallable(() -> {
            // Both modes query the same four sources, in a different order; this list goes to both
            // the favourites query and the guid query.
            List<YMKPrimitiveData.SourceType> sources = loadMode == Mode.USER
                    ? Arrays.asList(YMKPrimitiveData.SourceType.CUSTOM, YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                    : Arrays.asList(YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM, YMKPrimitiveData.SourceType.CUSTOM);
            // blockingGet waits for the favourites inside the callable, so the Single must be
            // subscribed on a thread that may block.
            Set<String> favoriteGuids = new HashSet<>(PanelDataCenter.getFavoriteLooks(sources).blockingGet());
            List<LookEntry> entries = new ArrayList<>();
            entries.add(originalLook());
            // Only looks supporting the EDIT or ALL mode are listed.
            for (String guid : PanelDataCenter.getLookGuids(sources, Arrays.asList(PanelDataCenter.SupportMode.EDIT, PanelDataCenter.SupportMode.ALL))) {
                PanelDataCenter.LookType type = PanelDataCenter.getLookType(guid);
                // In USER mode a look stays only if the user made it or it is a favourite. For
                // example, a favourite DOWNLOAD look is kept and a non-favourite DEFAULT look is
                // dropped.
                if (loadMode == Mode.USER && type != PanelDataCenter.LookType.USERMADE && !favoriteGuids.contains(guid)) {
                    continue;
                }
                YMKPrimitiveData.LookPrimitive data = PanelDataCenter.getLook(guid);
                // A guid with no look data is skipped without an entry.
                if (data != null) {
                    boolean premium = data.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
                    // A locked premium look counts as premium only, and an unlocked non-premium
                    // look is neither paid nor premium.
                    entries.add(new LookEntry(data, type, new LookItem(data.isLocked() && !premium, premium)));
                }
            }
            // The selection travels as a guid because positions shift between the old list and the
            // new one.
            return new LookLists(entries, favoriteGuids, keepSelection && selected != null ? selected.getGuid() : null);
        });
    }

    public void setLookLists(LookLists lists) {
        looks.clear();
        looks.addAll(lists.looks);
        favorites.clear();
        favorites.addAll(lists.favorites);
        // If the kept guid is gone, indexOf gives -1 and the selection falls back to the original
        // look at 0.
        if (lists.selectedGuid != null) {
            int position = indexOf(lists.selectedGuid);
            selectedPosition = Math.max(position, 0);
        } else if (selectedPosition >= looks.size()) {
            selectedPosition = 0;
        }
        // A full refresh, because both the contents and the selection may have changed.
        notifyDataSetChanged();
    }

    public int indexOf(String guid) {
        for (int i = 0; i < looks.size(); i++) {
            // Matches ignoring case, and the first match wins. A null guid matches nothing, giving
            // -1.
            if (looks.get(i).getGuid().equalsIgnoreCase(guid)) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // Both the old and new items are redrawn so the selected state moves. position is not
        // range-checked, and an out-of-range value makes getSelectedLook return null.
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    public LookEntry getSelectedLook() {
        return getLook(looks, selectedPosition);
    }

    public YMKPrimitiveData.LookPrimitive getLookData(int position) {
        LookEntry entry = getLook(looks, position);
        // An out-of-range position yields LookPrimitive.NONE rather than null.
        return entry != null ? entry.getData() : YMKPrimitiveData.LookPrimitive.NONE;
    }

    public LookItem getLookItem(int position) {
        LookEntry entry = getLook(looks, position);
        // Unlike getLookData, this returns null for an out-of-range position.
        return entry != null ? entry.getItem() : null;
    }

    /** The user's own and downloaded looks can be deleted. */
    public boolean isEditable(int position) {
        LookEntry entry = getLook(looks, position);
        // Only USERMADE and DOWNLOAD looks qualify; DEFAULT looks and the original look's NONE
        // type do not.
        return entry != null && (entry.isUserMade() || entry.getType() == PanelDataCenter.LookType.DOWNLOAD);
    }

    public boolean hasEditableItems() {
        for (int i = 0; i < looks.size(); i++) {
            if (isEditable(i)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserLook(int position) {
        LookEntry entry = getLook(looks, position);
        return entry != null && entry.isUserMade();
    }

    public boolean isFavorite(int position) {
        LookEntry entry = getLook(looks, position);
        return entry != null && favorites.contains(entry.getGuid());
    }

    public void addFavorite(YMKPrimitiveData.LookPrimitive look) {
        // There is no notify here; refresh or refreshItem redraws the favourite mark.
        favorites.add(look.getGuid());
    }

    public void removeFavorite(String lookGuid) {
        favorites.remove(lookGuid);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Every item is rebound so editable items show or drop the edit mark.
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(String lookGuid) {
        int position = indexOf(lookGuid);
        if (position >= 0) {
            // Back to -1 ends the percentage display, so bindState falls through to the edit or
            // favourite mark.
            looks.get(position).setProgress(-1);
            notifyItemChanged(position);
        }
    }

    /** Shows the download progress (0..1) of a look on its item, if the item is on screen. */
    public void updateProgress(String lookGuid, RecyclerView recyclerView, double progress) {
        int position = indexOf(lookGuid);
        if (position < 0) {
            return;
        }
        // Stored even when the item is off screen, so the next bind shows it. Only the state text
        // is rebound, which leaves the thumbnail file undecoded on each progress tick.
        looks.get(position).setProgress(progress);
        // findViewHolderForAdapterPosition gives null for items not laid out, which the instanceof
        // check also rejects.
        RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(position) : null;
        if (holder instanceof ViewHolder) {
            bindState((ViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return looks.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item is 64dp converted to pixels; for example, density 2.0 gives 128 px for both the
        // thumbnail side and the text width.
        int size = (int) (64 * parent.getResources().getDisplayMetrics().density);
        LinearLayout item = new LinearLayout(parent.getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable makes the view take the down event, so the touch listener keeps getting the
        // move and up events that follow.
        item.setClickable(true);
        ImageView thumbnail = new ImageView(parent.getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(parent.getContext());
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(name, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView state = new TextView(parent.getContext());
        state.setGravity(Gravity.CENTER);
        item.addView(state, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewHolder holder = new ViewHolder(item, thumbnail, name, state);
        // The position is read at touch time because holders are reused for other positions. With
        // no listener, false lets the view handle the touch itself.
        item.setOnTouchListener((view, event) -> touchListener != null
                && touchListener.onTouch(view, event, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LookEntry entry = looks.get(position);
        String path = entry.getData().getThumbnailPath();
        // A thumbnail path that is empty or names a missing file leaves a light grey box.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            holder.thumbnail.setImageBitmap(android.graphics.BitmapFactory.decodeFile(path));
        } else {
            // The drawable is cleared because a reused holder may still show the previous look's
            // bitmap.
            holder.thumbnail.setImageDrawable(null);
            holder.thumbnail.setBackgroundColor(Color.LTGRAY);
        }
        // Position 0, the original look, shows no name.
        holder.name.setText(position == 0 ? "" : PanelDataCenter.getLookName(entry.getData()));
        holder.itemView.setSelected(position == selectedPosition);
        bindState(holder, position);
    }

    private void bindState(ViewHolder holder, int position) {
        LookEntry entry = looks.get(position);
        String state;
        // The order decides which text wins: a running download's percentage, then the edit mark
        // on editable items in edit mode, then the favourite mark. For example, progress 0.456
        // rounds to "46%".
        if (entry.getProgress() >= 0) {
            state = Math.round(entry.getProgress() * 100) + "%";
        } else if (editMode && isEditable(position)) {
            state = "\u2715";
        } else if (favorites.contains(entry.getGuid())) {
            state = "\u2665";
        } else {
            state = "";
        }
        holder.state.setText(state);
    }
}
