/*
 * Builds one settings row in code from the values a Builder collects. Left to right it holds a
 * weighted text column (title over an optional summary), a value label, an optional switch and an
 * arrow. The Builder only stores values; build() hands the Builder to the constructor, which
 * creates every child view once. After that the row changes only through setValue, setChecked and
 * setAlert. Code that holds just a child view, such as the switch passed to a checked-change
 * listener, reaches the row through from.
 */
package w;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One row of a settings list: a title, an optional summary and value, and either a switch (when a
 * checked-change listener is given) or an arrow (when asked for). Built with {@link Builder}.
 */
public class PreferenceView extends LinearLayout {

    private final TextView titleView;
    private final TextView summaryView;
    private final TextView valueView;
    private final TextView arrowView;
    /**
     * These are the title's text colors as first created, kept so setAlert(false) can restore them
     * after red.
     */
    private final android.content.res.ColorStateList titleColors;
    /**
     * Null unless the builder had a checked-change listener, so every switch-related method checks
     * for null first.
     */
    private Switch switchView;

    protected PreferenceView(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // dp turns density-independent values into pixels; for example, 16 at density 2.0 gives 32
        // px.
        int pad = dp(16);
        setPadding(pad, dp(12), pad, dp(12));
        setMinimumHeight(dp(48));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(builder.title);
        titleColors = titleView.getTextColors();
        texts.addView(titleView);
        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summaryView.setText(builder.summary);
        // A null summary makes the view GONE, so it takes no height and the title stands alone in
        // the column.
        summaryView.setVisibility(builder.summary != null ? VISIBLE : GONE);
        texts.addView(summaryView);

        // With a custom layout, the text column goes inside the inflated view when that view is a
        // ViewGroup. Otherwise the column sits beside it in the row, and both split the leftover
        // width by weight 1.
        ViewGroup textParent = this;
        if (builder.layoutRes != 0) {
            // The row is passed as parent only so the layout's own params resolve. attachToRoot is
            // false because the view is added below with weighted params.
            View custom = LayoutInflater.from(context).inflate(builder.layoutRes, this, false);
            // Width 0 with weight 1 gives this view all the width left over after the value,
            // switch and arrow, which are added later at their natural width.
            addView(custom, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (custom instanceof ViewGroup) {
                textParent = (ViewGroup) custom;
            }
        }
        if (textParent == this) {
            addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            textParent.addView(texts);
        }

        valueView = new TextView(context);
        valueView.setText(builder.value);
        valueView.setVisibility(builder.value != null ? VISIBLE : GONE);
        addView(valueView);

        // A switch exists only when a checked-change listener was given; the checked value has no
        // effect without one.
        if (builder.checkedChangeListener != null) {
            switchView = new Switch(context);
            switchView.setChecked(builder.checked);
            switchView.setOnCheckedChangeListener(builder.checkedChangeListener);
            addView(switchView);
        }

        // The arrow is always created and added; showArrow only decides between VISIBLE and GONE.
        arrowView = new TextView(context);
        arrowView.setText("\u203A");
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        arrowView.setPadding(dp(8), 0, 0, 0);
        arrowView.setVisibility(builder.showArrow ? VISIBLE : GONE);
        addView(arrowView);

        // An explicit click listener wins. Otherwise, on a row with a switch, a tap anywhere on
        // the row toggles it, which in turn calls the checked-change listener.
        if (builder.clickListener != null) {
            setOnClickListener(builder.clickListener);
        } else if (switchView != null) {
            setOnClickListener(v -> switchView.toggle());
        }
    }

    /** The row a view (such as its switch) belongs to, or null. */
    public static PreferenceView from(View view) {
        // Walks up from the view itself until it reaches a PreferenceView or a parent that is not
        // a View, such as the view root. It returns null for a view outside any row.
        View current = view;
        while (current != null && !(current instanceof PreferenceView)) {
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return (PreferenceView) current;
    }

    public boolean isChecked() {
        // Returns false for a row built without a switch.
        return switchView != null && switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        if (switchView != null) {
            // CompoundButton calls its checked-change listener when the state really changes, so
            // setting it from code also reaches that listener.
            switchView.setChecked(checked);
        }
    }

    public CharSequence getValue() {
        return valueView.getText();
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
        // Null hides the value label; any other value, even empty text, shows it.
        valueView.setVisibility(value != null ? VISIBLE : GONE);
    }

    /** Marks the row as changed (shown in red) or back to normal. */
    public void setAlert(boolean alert) {
        if (alert) {
            titleView.setTextColor(Color.RED);
        } else {
            titleView.setTextColor(titleColors);
        }
    }

    private int dp(int value) {
        // The result is rounded to the nearest pixel; for example, 12 at density 1.5 gives 18.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        final Context context;
        CharSequence title;
        CharSequence summary;
        CharSequence value;
        int layoutRes;
        boolean checked;
        boolean showArrow;
        OnClickListener clickListener;
        CompoundButton.OnCheckedChangeListener checkedChangeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            // The resource text is resolved at once with the builder's context.
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder summary(CharSequence summary) {
            this.summary = summary;
            return this;
        }

        public Builder value(CharSequence value) {
            this.value = value;
            return this;
        }

        /** A layout that holds the row's texts. */
        public Builder layout(int layoutRes) {
            // The default of 0 means no custom layout.
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * Used only as the switch's initial state, so it matters only when checkedChangeListener
         * is also set.
         */
        public Builder checked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        public Builder clickListener(OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        /** Gives the row a switch that reports to this listener. */
        public Builder checkedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            this.checkedChangeListener = listener;
            return this;
        }

        public PreferenceView build() {
            // The builder is read only while the row is constructed, so each call creates a new
            // row from the values current at that moment.
            return new PreferenceView(this);
        }
    }
}
