// Replaces the maker's common library (com.pf.common.utility.Toaster): toasts shown on the main thread.
package com.pf.common.utility;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.pf.common.AppContext;

public final class Toaster {

    private static volatile Integer backgroundColor;

    private Toaster() {
    }

    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public static void show(int resId) {
        show(AppContext.getContext().getText(resId));
    }

    public static void show(CharSequence text) {
        new Builder().message(text).show();
    }

    /** Shows the layout as the toast's view. */
    public static void show(final Context context, final int layoutId) {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(context.getApplicationContext());
                toast.setView(LayoutInflater.from(context).inflate(layoutId, null));
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /** Shown only in a debuggable build. */
    public static void showDebug(CharSequence text) {
        new Builder().message(text).debugOnly().show();
    }

    public static final class Builder {
        private CharSequence message = "";
        private int duration = Toast.LENGTH_SHORT;
        private boolean debugOnly;
        private boolean defaultStyle;

        public Builder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder shortDuration() {
            duration = Toast.LENGTH_SHORT;
            return this;
        }

        public Builder longDuration() {
            duration = Toast.LENGTH_LONG;
            return this;
        }

        public Builder debugOnly() {
            debugOnly = true;
            return this;
        }

        /** Keeps the platform look instead of the shared background colour. */
        public Builder withDefaultStyle() {
            defaultStyle = true;
            return this;
        }

        public Builder build() {
            return this;
        }

        public void show() {
            if (debugOnly && !AppContext.isDebugBuild()) {
                return;
            }
            final CharSequence text = message;
            final int length = duration;
            final boolean plain = defaultStyle;
            AppContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(AppContext.getContext(), text, length);
                    Integer color = backgroundColor;
                    View view = toast.getView();
                    if (!plain && color != null && view != null && view.getBackground() != null) {
                        view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                    toast.show();
                }
            });
        }
    }
}
