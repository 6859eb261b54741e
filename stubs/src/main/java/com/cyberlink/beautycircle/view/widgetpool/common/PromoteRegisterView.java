// Replaces the BeautyCircle widget: the "sign up" promotion panel; sign-in is not available, so its button only reports the click.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PromoteRegisterView extends FrameLayout {
    private Activity activity;
    private String source;
    private View.OnClickListener onRegisterClick;

    public PromoteRegisterView(Context context) {
        super(context);
    }

    public PromoteRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, String source, View.OnClickListener onRegisterClick) {
        this.activity = activity;
        this.source = source;
        this.onRegisterClick = onRegisterClick;
        setOnClickListener(v -> {
            if (this.onRegisterClick != null) {
                this.onRegisterClick.onClick(v);
            }
        });
    }

    public String getSource() {
        return source;
    }
}
