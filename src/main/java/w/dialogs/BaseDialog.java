/*
 * Dialog base that inflates one layout into a title-less window during construction and finds the
 * Activity behind the given Context, so subclasses can reach both their views and their activity
 * from their own constructors, before show().
 */
package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Dialog that shows one layout, without a window title, and knows the activity it belongs to.
 */
public class BaseDialog extends Dialog {

    private final Activity activity;
    private final View contentView;

    public BaseDialog(Context context, int layoutRes) {
        this(context, layoutRes, 0);
    }

    /** A {@code themeRes} of 0 takes the context's dialog theme. */
    public BaseDialog(Context context, int layoutRes, int themeRes) {
        super(context, themeRes);
        // Resolved once here; it stays null when no Activity is reachable from the context, for
        // example an application context.
        this.activity = findActivity(context);
        // Built with its views, as the dialogs that find them in their constructors expect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null parent means the layout root's own layout params are not applied, since there is
        // no parent to build them for.
        contentView = LayoutInflater.from(getContext()).inflate(layoutRes, null, false);
        setContentView(contentView);
    }

    public Activity getActivity() {
        return activity;
    }

    /** The inflated layout. */
    public View getContentView() {
        return contentView;
    }

    /**
     * Follows getBaseContext() from wrapper to wrapper until an Activity turns up; a context that
     * is not a ContextWrapper ends the loop with null.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
