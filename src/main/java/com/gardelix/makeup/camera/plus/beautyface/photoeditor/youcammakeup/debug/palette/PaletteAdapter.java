/*
 * A RecyclerView adapter that shows each PaletteItem as one full-width TextView row built in code,
 * with no layout file. Each row is painted in the item's colour, with black or white text chosen
 * by luminance, and shows the palette GUID, the colour in hex and the distance. The item list is
 * copied at construction, so later changes to the caller's list are not shown. Decoration adds a
 * fixed gap under every row.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.palette;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Debug list of palettes found for a color: one row a palette, showing its color, GUID and color
 * distance.
 */
public class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.ViewHolder> {

    private final Context context;
    private final List<PaletteItem> items;

    public PaletteAdapter(Context context, List<PaletteItem> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = dp(8);
        view.setPadding(padding, padding, padding, padding);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PaletteItem item = items.get(position);
        // Forces full alpha so that colours stored without an alpha byte are not drawn
        // transparent.
        holder.text.setBackgroundColor(item.color | 0xFF000000);
        holder.text.setTextColor(isDark(item.color) ? 0xFFFFFFFF : 0xFF000000);
        // Masking off alpha keeps the hex at six digits, so 0x80FF8800 prints #FF8800. The
        // distance has two decimals, and Locale.US keeps the decimal separator a dot.
        holder.text.setText(String.format(Locale.US, "%s  #%06X  %.2f",
                item.palette.getGuid(), item.color & 0xFFFFFF, item.distance));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, 8 dp at density 2.75 gives 22 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static boolean isDark(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Brightness is 0.299R + 0.587G + 0.114B scaled by 1000 and compared with 128 (about half
        // of 255). Pure red gives 76245, which counts as dark, so its text is white.
        return r * 299 + g * 587 + b * 114 < 128000;
    }

    public static final class PaletteItem {
        public final YMKPrimitiveData.PalettePrimitive palette;
        public final int color;
        public final float distance;

        public PaletteItem(YMKPrimitiveData.PalettePrimitive palette, int color, float distance) {
            this.palette = palette;
            this.color = color;
            this.distance = distance;
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }

    /** Space between rows. */
    public static final class Decoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Leaves a 2 dp gap below every row, including the last one.
            int space = Math.round(2 * view.getResources().getDisplayMetrics().density);
            outRect.set(0, 0, 0, space);
        }
    }
}
