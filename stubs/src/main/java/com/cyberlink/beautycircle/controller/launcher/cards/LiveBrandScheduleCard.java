// Replaces the BeautyCircle launcher cards of brands' live shows: shown while active and a schedule exists.
package com.cyberlink.beautycircle.controller.launcher.cards;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import com.cyberlink.beautycircle.model.network.BcServer;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;
import java.util.Map;

public class LiveBrandScheduleCard {
    private final Activity activity;
    private final ViewGroup container;
    private boolean active;

    public LiveBrandScheduleCard(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            return;
        }
        BcServer.<NetworkCommon.ListResult<Map<String, Object>>>promise(() -> BcServer.getJson("/live/brand-schedule", null,
                new TypeToken<NetworkCommon.ListResult<Map<String, Object>>>() { }.getType()))
                .done(new PromisedTask.Callback<NetworkCommon.ListResult<Map<String, Object>>>() {
                    @Override
                    protected void onDone(NetworkCommon.ListResult<Map<String, Object>> result) {
                        activity.runOnUiThread(() -> {
                            boolean any = result != null && result.results != null && !result.results.isEmpty();
                            if (container != null) {
                                container.setVisibility(any && LiveBrandScheduleCard.this.active ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                });
    }
}
