/*
 * Shows the splash layout as a loading screen while entering an exclusive mode whose id comes from
 * the launching intent's EXCLUSIVE_MODE_ID extra, then finishes itself. onCreate checks the
 * intent, initialises the SplashActivity.SplashHelper and either starts the mode or finishes at
 * once. enterExclusiveMode shows the loading indicator around the ExclusiveModeUnit call. It
 * finishes on success, or shows an error dialog that returns to the launcher.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.utility.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import w.dialogs.AlertDialog;

public class DataProcessingActivity extends BaseFragmentActivity
{
    private final Handler handler = new Handler();
    /**
     * Built at construction with this activity and the handler above; onCreate calls init before
     * enterExclusiveMode uses showLoading and hideLoading.
     */
    private final SplashActivity.SplashHelper splashHelper = new SplashActivity.SplashHelper(this, handler);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);

        //check intent
        if(this.getIntent() == null ||
                this.getIntent().getExtras() == null)
        {
            // An intent without extras cannot carry the mode id, so the activity closes before the
            // splash helper is initialised.
            finish();
            return;
        }

        splashHelper.init(savedInstanceState);

        // Both conditions must hold. An empty id, or a valid id while consultation mode is on,
        // ends in finish without any loading.
        if (!TextUtils.isEmpty(this.getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                && !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled())
        {
            enterExclusiveMode();
        }
        else
        {
            finish();
        }
    }

    /**
     * Enters exclusive mode for the id given in the intent, finishing when done.
     */
    private void enterExclusiveMode()
    {
        splashHelper.showLoading();
        // observeOn puts the completion and error callbacks on the main thread, where finish and
        // the dialog run. doFinally hides the loading indicator on success, on failure and on
        // disposal.
        addDisposable(ExclusiveModeUnit.enter(this, this.getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {@Override public void run() throws Exception {splashHelper.hideLoading();}})
                .subscribe(new Action() {@Override public void run() throws Exception {finish();}},
                new Consumer<Throwable>()
                {
                    @Override
                    public void accept(final Throwable throwable) throws Exception
                    {
                        Log.error("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                        ConsultationLogger.logInfo("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                        // The message resource comes from FeatureFlags2.getErrorMessageRes, given
                        // the throwable and the unsupported-deeplink string.
                        new AlertDialog.Builder(DataProcessingActivity.this).withoutTitle()
                                .setMessage(FeatureFlags2.getErrorMessageRes(throwable, R.string.Message_Dialog_unsupported_deeplink))
                                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // On failure only this button finishes the activity, so it
                                        // stays open behind the dialog until the user confirms.
                                        ActivityHelper.backToLauncher(DataProcessingActivity.this);
                                        finish();
                                    }
                                }).show();
                    }
                })
        );
    }
}
