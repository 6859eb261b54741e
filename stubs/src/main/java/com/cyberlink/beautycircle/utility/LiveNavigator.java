// Replaces the BeautyCircle live navigation: opens the live list or a live room page (the app's own room page).
package com.cyberlink.beautycircle.utility;

import android.content.Context;
import android.content.Intent;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;

public final class LiveNavigator {
    private LiveNavigator() {
    }

    public static void openLiveList(Context context) {
        context.startActivity(new Intent(context, LiveAudienceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
            context.startActivity(new Intent(context, Intents.appPage(context, LiveAudienceActivity.class))
                    .putExtra("LiveId", liveId).putExtra("AutoFinish", autoFinish)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
