/*
 * A two-button dialog made through its Builder, which collects positive and negative click
 * listeners and a cancelable flag. The private constructor copies those values, and onCreate wires
 * the layout's two buttons to the listeners. A button press only calls its listener with this
 * dialog and the matching DialogInterface button constant; closing the dialog is left to the
 * listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

public class LocationPromotionDialog extends w.dialogs.BaseDialog
{
    /**
     * A shared listener that does nothing; the Builder puts it in place of any null, so the button
     * handlers call their listeners without null checks.
     */
    private static final DialogInterface.OnClickListener EMPTY_LISTENER = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {

        }
    };
    private final DialogInterface.OnClickListener negativeListener;
    private final DialogInterface.OnClickListener positiveListener;

    public static class Builder
    {
        private final Activity activity;
        private DialogInterface.OnClickListener positiveListener = EMPTY_LISTENER;
        private DialogInterface.OnClickListener negativeListener = EMPTY_LISTENER;
        /**
         * The dialog stays cancelable unless setCancelable2(false) is called before create.
         */
        private boolean cancelable = true;

        public Builder(final Activity activity)
        {
            this.activity = activity;
        }

        public Builder setPositiveButton(final DialogInterface.OnClickListener positiveListener)
        {
            this.positiveListener = (null == positiveListener ? EMPTY_LISTENER : positiveListener);
            return this;
        }

        public Builder setNegativeButton(final DialogInterface.OnClickListener negativeListener)
        {
            this.negativeListener = (null == negativeListener ? EMPTY_LISTENER : negativeListener);
            return this;
        }

        public Builder setCancelable2(final boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call builds a new dialog from the Builder's current values, so one Builder can
         * create several dialogs.
         */
        public LocationPromotionDialog create()
        {
            return new LocationPromotionDialog(this);
        }
    }

    private LocationPromotionDialog(final Builder builder)
    {
        super(builder.activity, R.layout.dialog_location_promotion);
        this.negativeListener = builder.negativeListener;
        this.positiveListener = builder.positiveListener;

        // The cancelable setting is applied once, in the constructor.
        this.setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindButtons();
    }

    private void bindButtons()
    {
        findViewById(R.id.locationDialogNegative).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is not dismissed here; the listener can close it through the
                // DialogInterface it receives.
                negativeListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        findViewById(R.id.locationDialogPositive).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                positiveListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
