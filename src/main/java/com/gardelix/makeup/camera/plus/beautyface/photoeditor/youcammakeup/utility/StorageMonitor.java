/*
 * A single broadcast receiver, registered with the application context, that hands the data URI of
 * each media-eject broadcast to one listener. setListener and clearListener change which listener
 * is used, and onReceive ignores every other action and swallows any exception.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.utility.EmptyChecker;

public class StorageMonitor extends BroadcastReceiver
{
    private static final MediaEjectListener noOpListener = new MediaEjectListener() {
        @Override
        public void onMediaEject(final Uri uri) { }
    };

    private static final StorageMonitor INSTANCE = new StorageMonitor();
    private MediaEjectListener listener;
    private boolean registered = false;

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(final MediaEjectListener listener) {
        this.listener = listener;
    }

    /**
     * The argument is ignored: whichever listener is set is replaced by the no-op listener.
     */
    public synchronized void clearListener(final MediaEjectListener listener) {
        this.listener = noOpListener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final String action = intent.getAction();

            // compareTo returns 0 only for an exact match, so any other or empty action is
            // dropped.
            if ((EmptyChecker.isEmpty(action)) ||
                    (action.compareTo(Intent.ACTION_MEDIA_EJECT) != 0)) {
                return;
            }

            Log.w("StorageMonitor", "onReceive: " + action);
            // Runs on the thread that delivers the broadcast; if no listener was ever set, the
            // exception is swallowed by the catch below.
            listener.onMediaEject(intent.getData());
        } catch (Exception e) {

        }
    }

    public void register() {
        // Keeps the receiver from being registered twice; it is never unregistered, so the flag
        // stays true.
        if (registered) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Eject broadcasts carry a file: data URI, and without this scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        Globals.getInstance().getApplicationContext().registerReceiver(this, filter);
        registered = true;
    }

    public interface MediaEjectListener {
        void onMediaEject(final Uri mountPath);
    }
}
