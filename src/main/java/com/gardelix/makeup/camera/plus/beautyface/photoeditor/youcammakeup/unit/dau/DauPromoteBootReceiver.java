/*
 * Re-arms the promotion alarm when this broadcast arrives, because AlarmManager alarms are lost on
 * reboot. It ignores the intent and recomputes the time from the state saved by DauPromoteUnit.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

/**
 * Used to reschedule the [DAU promotion notification] when device reboot
 */
public class DauPromoteBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("DauPromoteBootReceiver", "onReceive");
        DauPromoteUnit.scheduleDailyPromotion("DauPromoteBootReceiver");
    }
}
