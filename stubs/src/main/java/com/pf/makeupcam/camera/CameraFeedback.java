// Stand-in for the camera device helpers of the live-makeup engine; plain Java.
package com.pf.makeupcam.camera;

import android.app.Activity;

/** Shutter and focus feedback of the camera screen: counts the cues it is asked to play. */
public class CameraFeedback {
    public static final int SOUND_FOCUS = 1;
    public static final int SOUND_SHUTTER = 2;

    private final Activity activity;
    private int lastPlayed = -1;
    private int playCount;
    private boolean released;

    public CameraFeedback(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public synchronized void play(int sound) {
        if (!released) {
            lastPlayed = sound;
            playCount++;
        }
    }

    public synchronized int getLastPlayed() {
        return lastPlayed;
    }

    public synchronized int getPlayCount() {
        return playCount;
    }

    public synchronized void release() {
        released = true;
    }

    public synchronized boolean isReleased() {
        return released;
    }
}
