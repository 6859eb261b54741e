/*
 * Builds a dialog's content entirely in code from a Builder that collects text, mode flags and
 * button specs. The dialog keeps that builder, and buildContent reads it to make a column of
 * title, message, debug text, text input, list, check box and button row, optionally placed inside
 * an inflated frame layout. Each button calls whichever listener kind its spec holds, passing the
 * input text, check box state or chosen list entry, then dismisses. setMessage and
 * setPositiveButton on the dialog change the shared builder and rebuild the whole content view.
 */
package w.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's message dialog: optional title, a message (or a text input, a check box, a list of
 * choices, or a custom layout) and up to three buttons. Views are built in code.
 */
public class AlertDialog extends Dialog {

    /**
     * Primary buttons are drawn bold. A positive button starts primary; negative and neutral
     * buttons start secondary.
     */
    public static final int BUTTON_STYLE_PRIMARY = 0;
    public static final int BUTTON_STYLE_SECONDARY = 1;

    /**
     * The builder that created this dialog, not a copy. Later changes to it show up on the next
     * rebuild, and two dialogs created from one builder share its values.
     */
    private final Builder builder;
    /**
     * These three views are recreated on every build and stay null when their mode is off;
     * getInputText, isChecked and the button handlers check for that.
     */
    private EditText inputView;
    private CheckBox checkBox;
    private ListView listView;

    protected AlertDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        // Window features must be requested before any content is set, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildContent());
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
    }

    public String getInputText() {
        // Returns null, not an empty string, when the dialog has no input field.
        return inputView != null ? inputView.getText().toString() : null;
    }

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /** Sets the message; takes effect when the dialog is shown. */
    public AlertDialog setMessage(int messageRes) {
        builder.setMessage(messageRes);
        // Every view is rebuilt from the builder, so the input field, check box and list return to
        // their builder values and anything entered is replaced.
        setContentView(buildContent());
        return this;
    }

    /** Sets the positive button; takes effect when the dialog is shown. */
    public AlertDialog setPositiveButton(int textRes, OnClickListener listener) {
        builder.setPositiveButton(textRes, listener);
        setContentView(buildContent());
        return this;
    }

    /**
     * A layout set with setLayout is the frame: title, message, input, choices, check box and
     * buttons go into its innermost container (the child of a ScrollView frame), or below it when
     * the layout is a single view.
     */
    private View buildContent() {
        Context context = builder.context;
        if (builder.layoutRes == 0) {
            // Without a frame layout the body alone is the content, and the message gets its own
            // ScrollView.
            return buildBody(context, false);
        }
        View frame = LayoutInflater.from(context).inflate(builder.layoutRes, null, false);
        // When the frame itself scrolls, the body must not wrap the message in another ScrollView,
        // and the list is given a fixed height instead.
        boolean scrolling = frame instanceof ScrollView;
        ViewGroup holder = contentHolder(frame);
        // When the frame cannot take children (a plain View or an AdapterView), the frame and body
        // are stacked in a new column with the body below.
        if (holder == null) {
            LinearLayout root = column(context);
            root.addView(frame);
            root.addView(buildBody(context, false));
            return root;
        }
        holder.addView(buildBody(context, scrolling), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    private static ViewGroup contentHolder(View frame) {
        if (frame instanceof ScrollView) {
            ScrollView scroll = (ScrollView) frame;
            // An empty ScrollView takes the body as its one child.
            if (scroll.getChildCount() == 0) {
                return scroll;
            }
            View child = scroll.getChildAt(0);
            // A ScrollView holds at most one child, so the body goes into that child when it is a
            // ViewGroup. AdapterView is excluded because it does not accept addView; any other
            // child gives null.
            return child instanceof ViewGroup && !(child instanceof AdapterView) ? (ViewGroup) child : null;
        }
        return frame instanceof ViewGroup && !(frame instanceof AdapterView) ? (ViewGroup) frame : null;
    }

    private View buildBody(Context context, boolean insideScroll) {
        int pad = dp(20);
        LinearLayout root = column(context);
        root.setPadding(pad, pad, pad, dp(8));
        // A title appears only when showTitle is on and a title was set.
        if (builder.showTitle && builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(18);
            if (builder.titleColor != null) {
                title.setTextColor(builder.titleColor);
            }
            title.setPadding(0, 0, 0, dp(12));
            root.addView(title);
        }
        if (builder.message != null) {
            TextView message = new TextView(context);
            message.setText(builder.message);
            message.setTextSize(16);
            if (builder.buttonsCentered) {
                message.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            // Inside a scrolling frame the message is added directly; otherwise it gets its own
            // ScrollView so long text can scroll.
            if (insideScroll) {
                root.addView(message);
            } else {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(message);
                root.addView(scroll);
            }
        }
        if (builder.debugInfo != null) {
            TextView debug = new TextView(context);
            debug.setText(builder.debugInfo);
            debug.setTextSize(11);
            root.addView(debug);
        }
        if (builder.inputMode) {
            if (builder.inputTitle != null) {
                TextView inputTitle = new TextView(context);
                inputTitle.setText(builder.inputTitle);
                root.addView(inputTitle);
            }
            inputView = new EditText(context);
            inputView.setSingleLine(builder.singleLineInput);
            if (builder.inputHint != null) {
                inputView.setHint(builder.inputHint);
            }
            if (builder.inputText != null) {
                inputView.setText(builder.inputText);
            }
            // A custom key listener replaces the input type. Without one the type is plain text,
            // multi-line unless singleLineInput was chosen.
            if (builder.inputKeyListener != null) {
                inputView.setKeyListener(builder.inputKeyListener);
            } else {
                inputView.setInputType(builder.singleLineInput ? InputType.TYPE_CLASS_TEXT
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            // Explicit filters win over the max length. A max length of 0 or less sets no limit;
            // 20 gives one LengthFilter of 20.
            if (builder.inputFilters != null) {
                inputView.setFilters(builder.inputFilters);
            } else if (builder.inputMaxLength > 0) {
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMaxLength)});
            }
            root.addView(inputView);
        }
        if (builder.items != null) {
            listView = new ListView(context);
            // A choice listener or list mode gives single-choice rows that can be ticked.
            // Otherwise the list is plain and its rows hold no checked state.
            if (builder.choiceListener != null || builder.selectListener != null) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, builder.items));
                // The default of -1 leaves nothing ticked, so an OnSelectListener button then
                // receives position -1 and a null selection.
                if (builder.checkedItem >= 0) {
                    listView.setItemChecked(builder.checkedItem, true);
                }
            } else {
                listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, builder.items));
            }
            // A row tap calls the choice listener with the row position as which and never
            // dismisses; with list mode alone, a tap only ticks the row.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (builder.choiceListener != null) {
                    builder.choiceListener.onClick(this, position);
                }
            });
            // Inside a scrolling frame the list gets a fixed height covering all its rows, so the
            // frame's scrolling shows every row. Otherwise height 0 with weight 1 lets it take the
            // height left in the column.
            root.addView(listView, insideScroll
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight(listView))
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        if (builder.checkBoxMode) {
            checkBox = new CheckBox(context);
            if (builder.checkBoxText != null) {
                checkBox.setText(builder.checkBoxText);
            }
            root.addView(checkBox);
        }
        // The buttons are always added last, below everything else.
        addButtons(root);
        return root;
    }

    private void addButtons(LinearLayout root) {
        // withoutButtons drops the row; the dialog then closes only by being cancelled or by code
        // calling dismiss.
        if (!builder.showButtons) {
            return;
        }
        LinearLayout row = new LinearLayout(builder.context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons are added left to right as neutral, negative, positive. The row sits at the end,
        // or in the middle with centerButtons.
        row.setGravity(builder.buttonsCentered ? Gravity.CENTER_HORIZONTAL : Gravity.END);
        addButton(row, builder.neutral, BUTTON_NEUTRAL);
        addButton(row, builder.negative, BUTTON_NEGATIVE);
        addButton(row, builder.positive, BUTTON_POSITIVE);
        root.addView(row);
    }

    private void addButton(LinearLayout row, ButtonSpec spec, int which) {
        if (spec == null) {
            return;
        }
        Button button = new Button(builder.context);
        button.setText(spec.text);
        if (spec.style == BUTTON_STYLE_PRIMARY) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Every listener kind set on the spec is called in this order before dismiss, so each
        // reads the input, check box and list from the views still in place; every button closes
        // the dialog.
        button.setOnClickListener(v -> {
            if (spec.listener != null) {
                spec.listener.onClick(this, which);
            }
            if (spec.inputListener != null) {
                spec.inputListener.onInput(this, which, getInputText());
            }
            if (spec.checkedListener != null) {
                spec.checkedListener.onClick(this, which, isChecked());
            }
            if (spec.selectListener != null) {
                // getCheckedItemPosition returns INVALID_POSITION (-1) for a plain list or when
                // nothing is ticked, and the selection is then null.
                int position = listView != null ? listView.getCheckedItemPosition() : ListView.INVALID_POSITION;
                // The entry's text is passed through String.valueOf, so styled text reaches the
                // listener as a plain String.
                String selection = position >= 0 && builder.items != null ? String.valueOf(builder.items[position]) : null;
                spec.selectListener.onSelect(this, position, selection);
            }
            dismiss();
        });
        row.addView(button);
    }

    private static int listHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Each row is measured at up to the screen width with unbounded height, and the heights
        // are summed with a divider between rows. For example, three 48 px rows with 2 px dividers
        // give 148 px.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                list.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter builds a fresh view for every row, with nothing recycled.
            View item = adapter.getView(i, null, list);
            item.measure(widthSpec, heightSpec);
            height += item.getMeasuredHeight();
        }
        return height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    private LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int dp(int value) {
        // The result is rounded to the nearest pixel; for example, 20 at density 3.0 gives 60 px.
        return Math.round(value * builder.context.getResources().getDisplayMetrics().density);
    }

    /** Called by an input dialog's button with the text entered. */
    public interface InputListener {
        /**
         * which is the dialog button constant of the button that was pressed, such as
         * BUTTON_POSITIVE.
         */
        void onInput(DialogInterface dialog, int which, String input);
    }

    /** Called by a check-box dialog's button with the check box state. */
    public interface OnCheckedClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }

    /** Called by a list dialog's button with the chosen entry (null when none is chosen). */
    public interface OnSelectListener {
        void onSelect(DialogInterface dialog, int which, String selection);
    }

    /**
     * One button's text, style and listeners. Each Builder setter creates a fresh spec, so the
     * builder sets only one listener kind per button.
     */
    private static final class ButtonSpec {
        final CharSequence text;
        OnClickListener listener;
        InputListener inputListener;
        OnCheckedClickListener checkedListener;
        OnSelectListener selectListener;
        int style = BUTTON_STYLE_PRIMARY;

        ButtonSpec(CharSequence text) {
            this.text = text;
        }
    }

    public static class Builder {
        final Context context;
        CharSequence title;
        /**
         * An Integer, so null can mean keeping the TextView's default text color.
         */
        Integer titleColor;
        CharSequence message;
        String debugInfo;
        boolean showTitle = true;
        boolean showButtons = true;
        boolean buttonsCentered;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        OnDismissListener dismissListener;
        /**
         * 0 means no frame layout.
         */
        int layoutRes;
        boolean inputMode;
        boolean singleLineInput;
        CharSequence inputTitle;
        CharSequence inputHint;
        CharSequence inputText;
        KeyListener inputKeyListener;
        InputFilter[] inputFilters;
        int inputMaxLength;
        boolean checkBoxMode;
        CharSequence checkBoxText;
        CharSequence[] items;
        /**
         * -1 means no row starts ticked.
         */
        int checkedItem = -1;
        OnClickListener choiceListener;
        OnSelectListener selectListener;
        ButtonSpec positive;
        ButtonSpec negative;
        ButtonSpec neutral;

        public Builder(Context context) {
            this.context = context;
        }

        /** The app's usual look: title shown when one is set, buttons at the end. */
        public Builder withDefaultStyle() {
            showTitle = true;
            buttonsCentered = false;
            return this;
        }

        public Builder applyDefaults() {
            return withDefaultStyle();
        }

        /** A message-only dialog: no title. */
        public Builder setMessageMode() {
            return withoutTitle();
        }

        public Builder withTitle() {
            showTitle = true;
            return this;
        }

        public Builder withoutTitle() {
            showTitle = false;
            return this;
        }

        public Builder withoutButtons() {
            showButtons = false;
            return this;
        }

        public Builder centerButtons() {
            buttonsCentered = true;
            return this;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getText(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setDebugInfo(String debugInfo) {
            this.debugInfo = debugInfo;
            return this;
        }

        public Builder setPositiveButton(int textRes) {
            // The cast selects the OnClickListener overload; a bare null would match all four
            // listener overloads and not compile.
            return setPositiveButton(textRes, (OnClickListener) null);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            // Each setPositiveButton call replaces the whole spec, dropping any earlier listener
            // and any style set before it.
            positive = new ButtonSpec(text);
            positive.listener = listener;
            return this;
        }

        public Builder setPositiveButton(int textRes, OnClickListener listener) {
            positive = new ButtonSpec(context.getText(textRes));
            positive.listener = listener;
            return this;
        }

        public Builder setPositiveButton(int textRes, InputListener listener) {
            positive = new ButtonSpec(context.getText(textRes));
            positive.inputListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textRes, OnCheckedClickListener listener) {
            positive = new ButtonSpec(context.getText(textRes));
            positive.checkedListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textRes, OnSelectListener listener) {
            positive = new ButtonSpec(context.getText(textRes));
            positive.selectListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, OnClickListener listener) {
            negative = new ButtonSpec(context.getText(textRes));
            negative.listener = listener;
            negative.style = BUTTON_STYLE_SECONDARY;
            return this;
        }

        public Builder setNeutralButton(int textRes, OnClickListener listener) {
            return setNeutralButton(context.getText(textRes), listener);
        }

        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            neutral = new ButtonSpec(text);
            neutral.listener = listener;
            neutral.style = BUTTON_STYLE_SECONDARY;
            return this;
        }

        public Builder setPositiveButtonStyle(int style) {
            // Changes only a button that already exists, so call it after setPositiveButton; a
            // later setPositiveButton resets the style to primary.
            if (positive != null) {
                positive.style = style;
            }
            return this;
        }

        public Builder setNegativeButtonStyle(int style) {
            if (negative != null) {
                negative.style = style;
            }
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder withInput() {
            inputMode = true;
            return this;
        }

        public Builder singleLineInput() {
            // Also turns input mode on, so withInput is not needed with it.
            inputMode = true;
            singleLineInput = true;
            return this;
        }

        public Builder setInputTitle(CharSequence inputTitle) {
            this.inputTitle = inputTitle;
            return this;
        }

        public Builder setInputHint(CharSequence hint) {
            this.inputHint = hint;
            return this;
        }

        public Builder setInputText(CharSequence text) {
            this.inputText = text;
            return this;
        }

        public Builder setInputKeyListener(KeyListener keyListener) {
            this.inputKeyListener = keyListener;
            return this;
        }

        public Builder setInputFilters(InputFilter[] filters) {
            this.inputFilters = filters;
            return this;
        }

        public Builder setInputMaxLength(int maxLength) {
            this.inputMaxLength = maxLength;
            return this;
        }

        public Builder withCheckBox() {
            checkBoxMode = true;
            return this;
        }

        public Builder setCheckBoxText(int textRes) {
            // Also turns check box mode on.
            checkBoxMode = true;
            checkBoxText = context.getText(textRes);
            return this;
        }

        public Builder setItems(CharSequence[] items) {
            this.items = items;
            return this;
        }

        /** A list to pick one entry from; the button's {@link OnSelectListener} receives it. */
        public Builder setListMode() {
            // An empty selectListener whose only role is to make buildBody build a single-choice
            // list; the positive button's own OnSelectListener receives the choice.
            selectListener = (dialog, which, selection) -> { };
            return this;
        }

        public Builder setSingleChoiceItems(java.util.List<? extends CharSequence> items, int checkedItem, OnClickListener listener) {
            // The list is copied into an array, so changes made to it after this call are not
            // seen.
            return setSingleChoiceItems(items.toArray(new CharSequence[0]), checkedItem, listener);
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            // A non-null listener also makes the list single-choice, so checkedItem can show as
            // ticked.
            this.choiceListener = listener;
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(this);
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            // The shown dialog is returned so callers can later read its input text or check box
            // state.
            dialog.show();
            return dialog;
        }
    }
}
