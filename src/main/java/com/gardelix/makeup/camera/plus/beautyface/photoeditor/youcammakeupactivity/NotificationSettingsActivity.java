/*
 * Shows one switch for push notifications and keeps the local push preference in step with a
 * server-side phone flag. When the switch moves to a value that differs from the stored
 * preference, the listener sends a request, or in the China store emits a ready-made response, and
 * turns an ERROR status into an exception. On the main thread it then either stores the new value
 * in three places, or shows an error dialog and flips the switch back. The pending request is held
 * in one Disposable, which onDestroy disposes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.cyberlink.beautycircle.controller.activity.EditNotificationActivity;
import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.perfectcorp.rulenotification.BCRuleDiscussionPushKeys;
import com.pf.common.push.PushManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import w.PreferenceView;
import w.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {

    private PreferenceView preferenceView;
    /**
     * Starts as an already-disposed placeholder so onDestroy can call dispose even if the switch
     * never changed; each new request overwrites it, so only the latest one is disposed there.
     */
    private Disposable disposable = Disposables.disposed();

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // Skips the call when the switch already matches the stored preference; if reverting
            // the switch in the error path fires this listener again, the restored value equals
            // the stored one and nothing is sent.
            if (!isDifferent(isChecked)) {
                return;
            }

            disposable = requestSetting(isChecked)
                    .map(new Function<BaseResponse, BaseResponse>() {
                        @Override
                        public BaseResponse apply(BaseResponse response) throws Exception {
                            // A reply that arrives but carries an ERROR status goes to the error
                            // consumer, the same as a transport failure.
                            if (response.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) {
                                throw new YMKNetworkAPI.StatusErrorException();
                            }
                            return response;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BaseResponse>() {
                        @Override
                        public void accept(BaseResponse response) throws Exception {
                            // The value is stored only after the request succeeds: the preference
                            // as given, the discussion mute flag inverted, and the push manager
                            // state.
                            PreferenceHelper.setPushNotificationEnabled(isChecked);
                            BCRuleDiscussionPushKeys.setMuted(!isChecked);
                            PushManager.setEnabled(isChecked);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            new AlertDialog.Builder(NotificationSettingsActivity.this)
                                    .withDefaultStyle()
                                    .setMessage(getErrorMessageRes(throwable))
                                    .setPositiveButton(R.string.dialog_Ok)
                                    .create()
                                    .show();
                            // Reverts the switch so the UI matches the stored preference, which
                            // was left unchanged.
                            preferenceView.setChecked(!isChecked);
                        }

                        // Every failure is reported as a missing network
                        private int getErrorMessageRes(Throwable throwable) {
                            return R.string.network_not_available;
                        }
                    });
        }

        private boolean isDifferent(boolean isChecked) {
            return PreferenceHelper.isPushNotificationEnabled() != isChecked;
        }

        // Outside the China store the phone flag is sent through the network task manager on the
        // io scheduler, bound to this activity; in the China store a fresh BaseResponse is emitted
        // at once and still passes through the ERROR status check.
        private Single<BaseResponse> requestSetting(boolean isChecked) {
            if (!StoreProvider.CURRENT.isChina()) {
                return RequestBuilderHelper.loadPhoneFlagResponse(isChecked)
                        .bindTo(NotificationSettingsActivity.this)
                        .build(NetworkTaskManagerProvider.getInstance(), Schedulers.io());
            }
            return Single.just(new BaseResponse());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the layout is in place when the parent's creation runs.
        this.layoutId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        this.showTopBar = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedActivityName(null);
    }

    @Override
    protected void onPause() {
        // Records this screen's name while paused; onResume clears it again.
        Globals.getInstance().setPausedActivityName("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished request so its consumers cannot touch the dialog or the switch
        // after the activity is gone.
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void showMediaButtonsOnly() {
        // The switch starts from the stored preference, and the reference is kept so the error
        // path can revert it; it is added to the container before the parent's own setup runs.
        this.container.addView(preferenceView = new PreferenceView.Builder(this).title(R.string.push_notifications_events_and_version_updates).checkedChangeListener(checkedListener).checked(PreferenceHelper.isPushNotificationEnabled()).build());
        super.showMediaButtonsOnly();
    }

    @Override
    protected void setTopBarTitle(int msgID) {
        TopBarFragment fragment = getTopBarFragment();
        if (fragment != null) {
            // Applies back-button policy 2 to the top bar, when there is one, before the title is
            // set.
            fragment.setBackButtonPolicy(2);
        }
        super.setTopBarTitle(msgID);
    }
}
