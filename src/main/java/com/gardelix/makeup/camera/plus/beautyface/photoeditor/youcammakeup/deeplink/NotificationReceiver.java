/*
 * Handles a tap on a pushed notification. The incoming intent goes to the push click handler and
 * the promotion unit, and then DeepLinkActivity is started with the same data and extras. On the
 * China store build, a "click" heartbeat is also sent off the main thread. That heartbeat reuses
 * CnNotificationWorkProvider's payload builder, so it carries the same device and push-token
 * fields as the periodic heartbeat, plus the notification's provider and ids.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat.CnNotificationWorkProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.push.PushListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau.DauPromoteUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.DeepLinkActivity;
import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatSender;

import io.reactivex.internal.functions.Functions;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("NotificationReceiver", "onReceive");

        PushListener.handleClick(intent);

        DauPromoteUnit.handleNotificationIntent(intent);
        handleIntent(intent);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
        // Copying the data and all extras lets DeepLinkActivity read the same link and push fields
        // this receiver got.
        context.startActivity(
                new Intent(context.getApplicationContext(), DeepLinkActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(intent.getData()).putExtras(intent));

        if (StoreProvider.CURRENT.isChina()) {
            // FilteredReason.NONE marks the click as not filtered. The send is subscribed on the
            // io scheduler with empty success and error callbacks, so a failed send is dropped and
            // never blocks or crashes the receiver.
            HeartbeatSender.send(new CnNotificationWorkProvider.HeartbeatPayloadBuilder("click")
                    .setFilteredReason(PushListener.FilteredReason.NONE.getValue())
                    .setProvider(PushListener.getProvider(intent))
                    .setIId(PushListener.getIId(intent))
                    .setNId(PushListener.getNId(intent))
                    .toMap()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(Functions.EMPTY_ACTION, Functions.emptyConsumer());
        }
    }

    private static void handleIntent(Intent intent) {
        // No extra handling for the intent.
    }
}
