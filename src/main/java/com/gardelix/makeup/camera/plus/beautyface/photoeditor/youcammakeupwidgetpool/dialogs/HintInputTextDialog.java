/*
 * A dialog fragment that asks for one line of text, showing a hint, an edit box with an optional
 * length limit and two buttons on a transparent window. Callers set the resource ids, default
 * text, limit and listener through the setters before showing it, and onActivityCreated copies
 * them into the views. Each button, and a tap outside the dialog body, passes the current text to
 * the listener; the dialog closes when there is no listener or the listener returns true. Typed
 * text is saved in onPause and put back, fully selected, in onResume.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseDialogFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.checks.Checks;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.WindowUtils;

public class HintInputTextDialog extends BaseDialogFragment
{
    /**
     * Each callback receives the edit box's text at the moment of the click; returning false keeps
     * the dialog open, for example to reject the input.
     */
    public interface InputListener
    {
        /**
         * @return true to dismiss
         */
        boolean onButton1Click(View v, String inputText);

        /**
         * @return true to dismiss
         */
        boolean onButton2Click(View v, String inputText);

        /**
         * Called for taps outside the dialog body; its return value decides dismissal just as the
         * button callbacks do.
         */
        boolean onBodyClick(View v, String inputText);
    }

    /**
     * These ids go to TextView.setText(int), so each must name a string resource before
     * onActivityCreated runs.
     */
    private int hintTextResId;
    /**
     * Holds the caller's default at first, then after a pause whatever the user had typed, and
     * onResume shows it again.
     */
    private String defaultText;
    /**
     * 0 or less means no length filter is installed.
     */
    private int maxLength;
    private int button1TextResId;
    private int button2TextResId;
    private InputListener listener;
    private EditText inputEditText;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // remove title bar
        final Window window = Checks.checkNotNull(dialog.getWindow());
        // Requested here because the window has no content yet; requestFeature fails once content
        // has been set.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    protected void applyWindowStyle()
    {
        // Skipped when the activity is gone, because its window is read to choose the style.
        if (ActivityUtils.isAlive(getActivity())) {
            final int dialogStyleId;
            // The dialog gets the full-screen style only when the activity window itself is full
            // screen; otherwise it gets the plain window style.
            if (WindowUtils.isFullScreen(getActivity().getWindow())) {
                dialogStyleId = R.style.FullScreenHintInputTextDialog;
            } else {
                dialogStyleId = R.style.NonFullScreenWindow;
            }
            setStyle(STYLE_NO_FRAME, dialogStyleId);
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.hint_input_text_dialog, container);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Makes the dialog window full screen whatever style applyWindowStyle chose.
        Checks.checkNotNull(getDialog().getWindow()).addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View view = Checks.checkNotNull(getView());
        final TextView hintTextView = (TextView)view.findViewById(R.id.hintTextView);
        hintTextView.setText(this.hintTextResId);
        inputEditText = (EditText)view.findViewById(R.id.inputEditText);
        if (maxLength > 0)
            inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        TextView button1 = (TextView)view.findViewById(R.id.dialogButtonText1);
        button1.setText(button1TextResId);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // With no listener set, the button simply closes the dialog.
                if (null == listener || listener.onButton1Click(v, inputEditText.getText().toString()))
                    dismiss();
            }
        });

        TextView button2 = (TextView)view.findViewById(R.id.dialogButtonText2);
        button2.setText(button2TextResId);
        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (null == listener || listener.onButton2Click(v, inputEditText.getText().toString()))
                    dismiss();
            }
        });

        final View dialogBody = view.findViewById(R.id.dialogBody);
        // Consumes every touch on the body, so taps inside it never reach the root view's click
        // listener and cannot close the dialog.
        dialogBody.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                return true;
            }
        });

        // The root fills the whole window (see onStart), so this click catches taps anywhere
        // outside the body.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (null == listener || listener.onBodyClick(v, inputEditText.getText().toString()))
                    dismiss();
            }
        });

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The window exists by onStart; making it fill the screen lets the root view cover
        // everything around the body.
        final Window window = getDialog().getWindow();
        if (null != window) {
            final WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.FILL_PARENT;
            params.height = WindowManager.LayoutParams.FILL_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            // Keeps the soft keyboard up while the dialog is shown, and the layout is not resized
            // or moved when the keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        inputEditText.setText(defaultText);
        // Selecting the whole text lets the first keystroke replace the default.
        inputEditText.selectAll();
    }

    @Override
    public void onPause()
    {
        // Saved before super.onPause so the next onResume restores the user's text rather than the
        // original default.
        defaultText = inputEditText.getText().toString();
        super.onPause();
    }

    public void setHintTextRes(int hintTextRes)
    {
        this.hintTextResId = hintTextRes;
    }

    public void setDefaultText(String defaultText)
    {
        // null is stored as empty text so onResume always has a string to set.
        if (null == defaultText)
            defaultText = "";
        this.defaultText = defaultText;
    }

    public void setMaxLength(final int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setButton1Text(final int button1TextRes)
    {
        this.button1TextResId = button1TextRes;
    }

    public void setButton2Text(final int button2TextRes)
    {
        this.button2TextResId = button2TextRes;
    }

    public void setListener(final InputListener listener)
    {
        this.listener = listener;
    }
}
