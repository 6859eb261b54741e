/*
 * Receives the alarm broadcast set by DauPromoteUnit and passes the intent, with its extras, to
 * DauPromoteService as background work, so the receiver itself returns at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class DauPromoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // JobIntentService needs one fixed job ID for each service class, so 1004 must stay the
        // same for every enqueue of DauPromoteService.
        JobIntentService.enqueueWork(context, new ComponentName(context.getPackageName(), DauPromoteService.class.getName()), 1004, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
