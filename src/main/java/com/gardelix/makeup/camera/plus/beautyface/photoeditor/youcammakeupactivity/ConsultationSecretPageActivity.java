/*
 * Builds a consultation-mode admin page that shows the expiry time, brand, store and device ids,
 * and offers buttons to change the store or brand, send feedback and flush queued Countly
 * analytics events. initViews wires every view once, in a fixed order. A store change runs a
 * reactive preparation step on the io scheduler and then, on the main thread, clears the stored
 * store info and relaunches store setup. A flush goes through a network check and a confirmation
 * dialog. The progress dialog is given a callback that rebuilds the flush button, so its status
 * text can be refreshed against the event queue.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.uma.countly.Countly;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ButtonHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.FlushEventsProgressDialog;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.PermissionChecker;

import java.text.SimpleDateFormat;

import w.dialogs.AlertDialog;

/**
 * Supplies the layout, screen name and view setup to BaseFeedbackEntryActivity, and uses the
 * inherited feedbackButtonListener, busy-session and disposable helpers.
 */
public final class ConsultationSecretPageActivity extends BaseFeedbackEntryActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_secret_page;
    }

    @Override
    protected String getScreenName() {
        return "consultationSecretPageActivity";
    }

    @Override
    protected void initViews() {
        setupBackButton();
        setupChangeStoreButton();
        setupFeedbackButton();
        showExpiredDate();
        showBrandId();
        setupChangeBrandButton();
        showStoreId();
        showDeviceId();
        setupFlushEventsButton();
    }


    private void setupBackButton() {
        final ImageView btnBack = (ImageView) findViewById(R.id.btn_setting_back);
        btnBack.setImageResource(R.drawable.image_selector_camera_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });
    }

    private void onBackClicked(@SuppressWarnings("unused") View target) {
        onBackPressed();
    }

    private void setupChangeStoreButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeStoreClicked(v);
            }
        };
        // The click listener is wrapped by a PermissionChecker bound to this activity before
        // ButtonHelper attaches it together with the button label.
        onClickListener = PermissionChecker.wrap(PermissionChecker.forActivity(this), onClickListener);
        ButtonHelper.setup(findViewById(R.id.changeStoreButton), R.string.consultation_change_store, onClickListener);
    }

    private void onChangeStoreClicked(@SuppressWarnings("unused") View target) {
        changeStore();
    }

    private void changeStore() {
        // The busy session is closed in doFinally, so it is released whether the preparation
        // completes, errors or is disposed. Errors reach the empty consumer and are dropped, which
        // leaves the stored store untouched. addDisposable ties the subscription to this
        // activity's disposables.
        final BusySession busySession = acquireDefaultSession();
        addDisposable(ConsultationModeUnit.prepareStoreChange()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> busySession.close())
                .subscribe(this::resetConsultation, io.reactivex.internal.functions.Functions.emptyConsumer()));
    }


    /**
     * Runs on the main thread only after prepareStoreChange completes. Stored store info is
     * cleared before store setup is launched, so setup starts with no store selected.
     */
    private void resetConsultation() throws Exception {
        ConsultationModeUnit.clearStoreInfo();
        ConsultationModeUnit.launchStoreSetup(this);
    }

    private void setupFeedbackButton() {
        ButtonHelper.setup(findViewById(R.id.sendFeedbackButton), R.string.consultation_feedback, feedbackButtonListener);
    }

    private void showExpiredDate() {
        final TextView expiredDate = (TextView) findViewById(R.id.consultationExpiredDate);
        final long expireAt = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpireTime();
        // A zero or negative expire time leaves the text view as the layout defines it.
        if (expireAt > 0) {
            final SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", IdParser.defaultLocale());
            // The long is formatted as milliseconds since the epoch, in the pattern year/month/day
            // and 24-hour time, using IdParser's default locale.
            expiredDate.setText(simpleDateFormat.format(expireAt));
        }
    }

    private void showBrandId() {
        final TextView brandId = (TextView) findViewById(R.id.consultationBrandID);
        brandId.setText(ConsultationModeUnit.getBrandId());
    }

    private void setupChangeBrandButton() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick(v);
            }
        };
        onClickListener = PermissionChecker.wrap(PermissionChecker.forActivity(this), onClickListener);
        ButtonHelper.setup(findViewById(R.id.changeBrandIdButton), R.string.consultation_change_id, onClickListener);
    }

    /**
     * Hands the brand change to ConsultationModeUnit, passing this activity for both parameters.
     */
    private void onCloseClick(@SuppressWarnings("unused") View target) {
        ConsultationModeUnit.changeBrandId(this, this);
    }

    private void showStoreId() {
        final TextView storeId = (TextView) findViewById(R.id.consultationStoreID);
        storeId.setText(ConsultationModeUnit.getStoreId());
    }

    private void showDeviceId() {
        final TextView deviceId = (TextView) findViewById(R.id.consultationDeviceID);
        deviceId.setText(ConsultationModeUnit.getDeviceId());
    }

    /**
     * Picks one of two states from Countly.hasPendingEvents. When events are pending, the status
     * reads "pending" and a tap starts the flush flow. Otherwise the status reads "all sent" and
     * the listener is set to null. This matters because the method runs again after a flush and
     * must drop the earlier handler.
     */
    private void setupFlushEventsButton() {
        final RelativeLayout flushAllEventsBtn = (RelativeLayout)findViewById(R.id.flushAllEventsBtn);
        final TextView eventStatus = (TextView) findViewById(R.id.eventsQueueStatus);
        if (Countly.hasPendingEvents()) {
            eventStatus.setText(R.string.pending);
            flushAllEventsBtn.setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(this), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFeedbackEditor(v);
                }
            }));
        } else {
            eventStatus.setText(R.string.all_sent);
            flushAllEventsBtn.setOnClickListener(null);
        }
    }

    /**
     * Starts the flush flow rather than a feedback editor. Without a network it shows the
     * connection prompt, and no confirmation dialog appears.
     */
    private void openFeedbackEditor(@SuppressWarnings("unused") View target) {
        if (YMKNetworkAPI.isNetworkAvailable()) {
            // Rebuilding the button after the flush updates its status text and listener against
            // the current event queue.
            confirmFlush(() -> {
                setupFlushEventsButton();
            });
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Only the positive button leads to flushEvents, and it is wrapped by the activity's
     * PermissionChecker. Cancel has a null listener, so nothing is flushed.
     */
    private void confirmFlush(final Runnable onFlushed) {
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setMessage(R.string.flush_events_prompt)
                .setPositiveButton(R.string.btn_yes, PermissionChecker.wrap(PermissionChecker.forActivity(this), (di, i) -> flushEvents(onFlushed, di, i)))
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    private void flushEvents(final Runnable onFlushed, DialogInterface di, int i) {
        // The dialog interface and button index are unused. The progress dialog receives onFlushed
        // so that it can refresh the page.
        final FlushEventsProgressDialog dialog = new FlushEventsProgressDialog(this, onFlushed);
        dialog.show();
    }

    private void showNoConnectionDialog() {
        // Shows the connection message with a single retry-labelled button that has no listener
        // attached here.
        new AlertDialog.Builder(this)
                .withoutTitle()
                .setMessage(R.string.check_connection_prompt)
                .setPositiveButton(R.string.more_retry)
                .show();
    }
}
