/*
 * Shows a list of products as vertical cells built in code, each holding a name, a routine and a
 * link text, and reports clicks to the listeners given at construction. The selected position
 * lives here and changes only through selectPosition. That method redraws every cell, so each
 * cell's selected flag and link visibility follow the selection. Bound holders are tracked by
 * position so callers can reach the on-screen view of a product, and recycling removes them again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The product row of the skin care pages: one cell per product (its name and routine, and a link
 * to find a store or read more). Clicking a cell selects it; the selected cell is the expanded one.
 */
public class ProductMenuAdapter extends RecyclerView.Adapter<ProductMenuAdapter.ProductViewHolder> {
    public interface OnProductClickListener {
        void onProductClick(int position);
    }

    /** The link of a cell. */
    public interface OnLinkClickListener {
    }

    public interface OnFindStoreClickListener extends OnLinkClickListener {
        void onFindStoreClick(int position);
    }

    public interface OnMoreInfoClickListener extends OnLinkClickListener {
        void onMoreInfoClick(int position);
    }

    /** A product of the row. */
    public static class Item {
        private final Product product;

        public Item(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView routine;
        final TextView link;
        /**
         * Set on each bind to the product the cell now shows; null until the holder is first
         * bound.
         */
        private Product product;

        ProductViewHolder(LinearLayout view) {
            super(view);
            name = new TextView(view.getContext());
            routine = new TextView(view.getContext());
            link = new TextView(view.getContext());
            view.addView(name);
            view.addView(routine);
            view.addView(link);
        }

        public Product getProduct() {
            return product;
        }
    }

    private final Activity activity;
    /**
     * Filled once in the constructor from the given list, in its order; later changes to that list
     * don't reach the adapter.
     */
    private final List<Item> items = new ArrayList<>();
    private final boolean openMode;
    private final SkinCareDaily.Score score;
    private final OnProductClickListener productClickListener;
    private final OnLinkClickListener linkClickListener;
    /**
     * Maps each position to the holder last bound there, and holds only cells that are bound and
     * not yet recycled.
     */
    private final SparseArray<ProductViewHolder> holders = new SparseArray<>();
    /**
     * -1 means no selection.
     */
    private int selectedPosition = -1;

    public ProductMenuAdapter(Activity activity, List<Product> products, boolean openMode, SkinCareDaily.Score score,
                              OnProductClickListener productClickListener, OnLinkClickListener linkClickListener) {
        this.activity = activity;
        for (Product product : products) {
            items.add(new Item(product));
        }
        this.openMode = openMode;
        this.score = score;
        this.productClickListener = productClickListener;
        this.linkClickListener = linkClickListener;
    }

    public boolean isOpenMode() {
        return openMode;
    }

    public SkinCareDaily.Score getScore() {
        return score;
    }

    /** Whether the row shows a product's details: in open mode, or once a product is selected. */
    public boolean isExpanded() {
        return openMode || selectedPosition >= 0;
    }

    public Item getItem(int position) {
        // Out-of-range positions, including -1, give null, so getSelectedItem is null while
        // nothing is selected.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public Item getSelectedItem() {
        return getItem(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Selects the product at the position (-1 for none) and redraws the cells. */
    public void selectPosition(int position) {
        selectedPosition = position;
        // A full redraw is needed because every cell's link visibility depends on isExpanded,
        // which flips when the selection moves between -1 and a product.
        notifyDataSetChanged();
    }

    public ProductViewHolder getViewHolder(int position) {
        // Null when no bound cell is at the position, for example when it is off screen or
        // recycled.
        return holders.get(position);
    }

    public ProductViewHolder getSelectedViewHolder() {
        return getViewHolder(selectedPosition);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        return new ProductViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {
        Product product = items.get(position).getProduct();
        holder.product = product;
        // Registers the holder under this position, overwriting whatever holder was stored there
        // before.
        holders.put(position, holder);
        holder.name.setText(product.getProductName());
        holder.routine.setText(product.getRoutineName());
        holder.itemView.setSelected(position == selectedPosition);
        // The cell click only forwards the position. The adapter doesn't change the selection
        // itself, so the listener must call selectPosition for the cell to become selected.
        holder.itemView.setOnClickListener(v -> {
            if (productClickListener != null) {
                productClickListener.onProductClick(position);
            }
        });
        // The link shows only while the row is expanded and a link listener exists; with a null
        // listener it stays hidden.
        boolean showLink = isExpanded() && linkClickListener != null;
        holder.link.setVisibility(showLink ? View.VISIBLE : View.GONE);
        // The label follows the listener's interface. A listener that implements both interfaces
        // gets the find-store label and the find-store call.
        holder.link.setText(linkClickListener instanceof OnFindStoreClickListener ? "Find a store" : "More info");
        holder.link.setOnClickListener(v -> {
            if (linkClickListener instanceof OnFindStoreClickListener) {
                ((OnFindStoreClickListener) linkClickListener).onFindStoreClick(position);
            } else if (linkClickListener instanceof OnMoreInfoClickListener) {
                ((OnMoreInfoClickListener) linkClickListener).onMoreInfoClick(position);
            }
        });
    }

    @Override
    public void onViewRecycled(ProductViewHolder holder) {
        // The map is keyed by position, so the holder is found by value; a holder not in the map
        // is ignored.
        int index = holders.indexOfValue(holder);
        if (index >= 0) {
            holders.removeAt(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
