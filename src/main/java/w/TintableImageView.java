/*
 * Keeps an optional ColorStateList and re-applies it as a plain color filter whenever the drawable
 * state changes, so the image tint follows pressed, selected and similar states without a tinted
 * drawable.
 */
package w;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView whose color filter follows a color state list (selected, pressed, ...). */
public class TintableImageView extends ImageView {

    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        refreshTint();
    }

    /** Applies the tint for the current drawable state again. */
    public void refreshTint() {
        if (tint != null) {
            // The list picks the color for the view's current state, falling back to its default
            // color; the int overload of setColorFilter then applies it.
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
        }
    }

    /** Drops the tint; the image shows in its own colors. */
    public void resetTint() {
        tint = null;
        // clearColorFilter removes whatever filter is set, including one set directly through the
        // int overload.
        clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs on every state change, so the tint tracks presses and selection. It can run
        // during construction, when tint is still null and refreshTint does nothing.
        refreshTint();
    }
}
