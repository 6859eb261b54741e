/*
 * Builds a labelled menu row from XML attributes. The constructor reads the label, mode, icon and
 * text colour, then inflates the item layout into itself and pushes those values onto the child
 * views. The quantity label stays hidden until setQuantity is called, and callers toggle the
 * new-icon badge directly.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.util.Objects;

public class ExtrasItemView extends RelativeLayout
{
    protected final Context context;
    protected String name;
    protected Drawable icon;
    protected ColorStateList textColor;
    protected TextView nameView;
    protected ImageView imageView;
    protected ImageView newIconView;
    protected TextView quantityView;
    protected int mode;

    public ExtrasItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes declared in res/values/attrs.xml (ExtrasItemViewArgs).
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtrasItemViewArgs);
        this.name = a.getString(R.styleable.ExtrasItemViewArgs_extrasLabel);
        // Mode falls back to 1 when the XML leaves the attribute out.
        this.mode = a.getInteger(R.styleable.ExtrasItemViewArgs_extrasMode, 1);
        this.icon = a.getDrawable(R.styleable.ExtrasItemViewArgs_extrasIcon);
        this.textColor = a.getColorStateList(R.styleable.ExtrasItemViewArgs_extrasTextColor);
        // The context must be stored before initViews runs, because inflation gets the inflater
        // service through this field.
        this.context = context;
        initViews();
        // Recycling comes after initViews; by then the fields already hold every value read above,
        // so the TypedArray is no longer needed.
        a.recycle();
    }


    protected void initViews() {
        // Inflating with this view as root attaches the layout's children under this
        // RelativeLayout, so the lookups below search those new children.
        View view = Objects.requireNonNull((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_item_extras, this);

        // bind views
        nameView = view.findViewById(R.id.extrasItemName);
        quantityView = view.findViewById(R.id.extrasItemQuantity);
        imageView = view.findViewById(R.id.extrasItemImage);
        newIconView = view.findViewById(R.id.extrasItemNewIcon);

        // set properties
        this.nameView.setText(name);
        this.nameView.setTextColor(textColor);
        this.imageView.setImageDrawable(icon);

        // Hidden until setQuantity runs; it takes the label's colour so the count matches the
        // name.
        this.quantityView.setVisibility(GONE);
        this.quantityView.setTextColor(textColor);
    }

    public void setQuantity(int quantity) {
        this.quantityView.setVisibility(VISIBLE);
        // Wraps the count in a leading space and parentheses so it sits after the name, for
        // example 3 becomes " (3)".
        this.quantityView.setText(" (" + quantity + ")");
    }
    public void setNewIconVisibility(int visibility) {
        newIconView.setVisibility(visibility);
    }
}
