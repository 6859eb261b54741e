/*
 * Shows the similar looks as a RecyclerView list with one header row on top. getItemCount adds one
 * for the header, getItemViewType sends position 0 to HEADER and every other position to
 * SIMILAR_LOOK, and the base adapter builds each holder from the ViewType list at the index of
 * that ordinal. onBindViewHolder first lets the base class record the position and selection
 * state, then binds the header with whether the list is empty, or binds a look row with its item's
 * data.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Grid of looks similar to the user's photo, each with its similarity percentage. Position 0 is a
 * header row (it shows a message when there are no looks); look i is at position i + 1.
 */
public class AiResultPageAdapter extends HolderTypeFactory<HolderTypeFactory.TriggerEvent> {

    /**
     * values() lists the constants in ordinal order, so the ordinal returned by getItemViewType is
     * also the index the base class uses to pick the factory; reordering the constants moves both
     * together.
     */
    public enum ViewType implements PaletteViewType<TriggerEvent> {
        HEADER {
            @Override
            public TriggerEvent createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The header is a plain TextView built in code, full width and only as tall as its
                // text.
                TextView header = new TextView(parent.getContext());
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new HeaderHolder(header);
            }
        },
        SIMILAR_LOOK {
            @Override
            public TriggerEvent createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new LookHolder(inflater.inflate(R.layout.item_ai_ba_try_look, parent, false));
            }
        }
    }

    private final List<Item> items;

    public AiResultPageAdapter(Activity activity, List<Item> items) {
        super(activity, Arrays.asList(ViewType.values()));
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, counted even when there are no looks, so an empty result
        // still has one row to show its message.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ViewType.HEADER.ordinal() : ViewType.SIMILAR_LOOK.ordinal();
    }

    /** The look at an adapter position (1 and up). */
    public Item getItem(int position) {
        // Shifts past the header: position 3 reads items.get(2). Position 0 would give index -1,
        // and onBindViewHolder only calls this for look rows.
        return items.get(position - 1);
    }

    @Override
    public void onBindViewHolder(TriggerEvent holder, int position) {
        // Runs first so the holder's bound position, adapter and selection state are set before
        // the row is filled.
        super.onBindViewHolder(holder, position);
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind(items.isEmpty());
        } else if (holder instanceof LookHolder) {
            ((LookHolder) holder).bind(getItem(position).data);
        }
    }

    public static class Item {
        public final ItemData data;

        public Item(ItemData data) {
            this.data = data;
        }
    }

    /** A recommended look: its id, similarity in percent, thumbnail URL and community post. */
    public static class ItemData {
        public final String id;
        public final int similarity;
        public final String thumbnailUrl;
        public final String postId;

        public ItemData(String id, int similarity, String thumbnailUrl, String postId) {
            this.id = id;
            this.similarity = similarity;
            this.thumbnailUrl = thumbnailUrl;
            this.postId = postId;
        }
    }

    static final class HeaderHolder extends TriggerEvent {
        HeaderHolder(View itemView) {
            super(itemView);
        }

        void bind(boolean empty) {
            TextView text = (TextView) itemView;
            if (empty) {
                text.setText(R.string.ai_ba_no_look_recommendations_message);
                text.setVisibility(View.VISIBLE);
            } else {
                // With looks present the header is cleared and GONE, so it takes no height above
                // the grid.
                text.setText(null);
                text.setVisibility(View.GONE);
            }
        }
    }

    static final class LookHolder extends TriggerEvent {
        private final ImageView image;
        private final TextView percentText;

        LookHolder(View itemView) {
            super(itemView);
            image = findView(R.id.similarLookImage);
            percentText = findView(R.id.similarPercentText);
        }

        void bind(ItemData data) {
            // A similarity of 87 shows as "87%".
            percentText.setText(data.similarity + "%");
            Glide.with(image.getContext()).load(data.thumbnailUrl).into(image);
        }
    }
}
