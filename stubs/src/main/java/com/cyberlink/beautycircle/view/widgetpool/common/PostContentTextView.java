// Replaces the BeautyCircle widget: a TextView whose links open in the app, optionally within the BeautyCircle session.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

public class PostContentTextView extends AppCompatTextView {
    private boolean linkBcSession = true;

    public PostContentTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public PostContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Whether opened links carry the BeautyCircle sign-in session. */
    public void setLinkBcSession(boolean link) {
        linkBcSession = link;
    }

    public boolean isLinkBcSession() {
        return linkBcSession;
    }
}
