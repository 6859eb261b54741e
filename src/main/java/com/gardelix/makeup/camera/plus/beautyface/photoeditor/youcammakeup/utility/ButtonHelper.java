/*
 * Finds the text label inside a settings button by a depth-first search, writes the label resource
 * into it and attaches the click listener to the button itself.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets up the labelled buttons of the settings pages: the label and the click listener.
 */
public final class ButtonHelper {

    private ButtonHelper() {
    }

    /**
     * Writes the label into the button (the view itself when it is a text view, else its first
     * text view) and sets the listener on the button. Returns the text view, null if none.
     */
    public static TextView setup(View button, int labelResId, View.OnClickListener listener) {
        if (button == null) {
            return null;
        }
        TextView label = findText(button);
        if (label != null) {
            label.setText(labelResId);
        }
        button.setOnClickListener(listener);
        // A null listener also makes the button unclickable, so clearing the listener turns the
        // button off rather than leaving it clickable with no action.
        button.setClickable(listener != null);
        return label;
    }

    /**
     * Searches depth-first in child order and the first text view met wins, so in a button holding
     * two labels only the earlier one in the tree gets the text.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
