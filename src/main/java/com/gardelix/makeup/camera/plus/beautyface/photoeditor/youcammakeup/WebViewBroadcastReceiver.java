/*
 * A broadcast receiver that, on each intent it receives, checks current network availability and
 * reports online or offline to a single registered listener. When no listener is set, it ignores
 * the broadcast.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.NetworkUtils;

public class WebViewBroadcastReceiver extends BroadcastReceiver {
    public static interface ConnectionListener {
        void onOnline();
        void onOffline();
    }

    private ConnectionListener listener;

    public void setListener(final ConnectionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (listener == null) {
            return;
        }

        // The intent's contents are not read; the state comes from a fresh check, so repeated
        // broadcasts can report the same state twice.
        if (NetworkUtils.isNetworkAvailable(context)) {
            listener.onOnline();
        } else {
            listener.onOffline();
        }
    }
}
