// Replaces the BeautyCircle live navigation: opens the live list or a live room page (the app's own room page).
package com.cyberlink.beautycircle.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;

public final class LiveNavigator {
    private LiveNavigator() {
    }

    public static void openLiveList(Context context) {
        context.startActivity(new Intent(context, LiveAudienceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The live room page: the app's page built on the library's one (declared in its manifest), else the library's. */
    static Class<?> audiencePage(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                try {
                    Class<?> page = Class.forName(activity.name, false, context.getClassLoader());
                    if (page != LiveAudienceActivity.class && LiveAudienceActivity.class.isAssignableFrom(page)) {
                        return page;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return LiveAudienceActivity.class;
    }

    public static RoomBuilder liveRoom(Context context) {
        return new RoomBuilder(context);
    }

    public static final class RoomBuilder {
        private final Context context;
        private boolean autoFinish = true;
        private long liveId;

        RoomBuilder(Context context) {
            this.context = context;
        }

        public RoomBuilder setAutoFinish(boolean autoFinish) {
            this.autoFinish = autoFinish;
            return this;
        }

        public RoomBuilder setLiveId(long liveId) {
            this.liveId = liveId;
            return this;
        }

        public void start() {
            context.startActivity(new Intent(context, audiencePage(context))
                    .putExtra("LiveId", liveId).putExtra("AutoFinish", autoFinish)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
