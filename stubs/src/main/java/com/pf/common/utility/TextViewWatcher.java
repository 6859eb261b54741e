// Replaces the maker's common library (com.pf.common.utility.TextViewWatcher): logs what a text view shows while watched.
package com.pf.common.utility;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class TextViewWatcher {

    private final String tag;
    private TextView watched;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.debug(tag, "text: " + s);
        }
    };

    public TextViewWatcher(Activity activity) {
        tag = activity.getClass().getSimpleName();
    }

    /** Watches this view instead of the previous one. */
    public void watch(TextView view) {
        unwatch();
        watched = view;
        view.addTextChangedListener(watcher);
        Log.debug(tag, "text: " + view.getText());
    }

    public void unwatch() {
        if (watched != null) {
            watched.removeTextChangedListener(watcher);
            watched = null;
        }
    }
}
