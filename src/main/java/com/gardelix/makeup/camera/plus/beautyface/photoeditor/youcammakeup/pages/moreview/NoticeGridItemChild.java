/*
 * Builds a vertical layout in code, with a description text above an action text; setActionName
 * hides the action when it has no name, and setExpanded shows or hides the description.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The body of a notice in the notice list: its description and its action button. */
public class NoticeGridItemChild extends LinearLayout {
    private final TextView description;
    private final TextView action;

    public NoticeGridItemChild(Context context) {
        super(context);
        setOrientation(VERTICAL);
        description = new TextView(context);
        action = new TextView(context);
        addView(description);
        addView(action);
    }

    public void setFeatureDescription(String text) {
        description.setText(text);
    }

    /** The action button's text; the button hides when there is none. */
    public void setActionName(String name) {
        action.setText(name);
        // Null and "" both hide the action, so no empty button is left in the layout.
        action.setVisibility(name == null || name.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The action button's click listener; it gets the item view (whose tag is the notice's position). */
    public void setActionOnclickListener(final View.OnClickListener listener) {
        // The wrapper passes this layout, not the clicked text view, to the listener. A null
        // listener clears the click handler.
        action.setOnClickListener(listener == null ? null : v -> listener.onClick(NoticeGridItemChild.this));
    }

    public void setExpanded(boolean expanded) {
        // GONE rather than INVISIBLE, so a collapsed notice takes up no space.
        description.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
