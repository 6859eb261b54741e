// Replaces the BeautyCircle launcher card of upcoming live shows: loads the schedule when active and shows the card when there is one.
package com.cyberlink.beautycircle.controller.launcher.cards;

import android.app.Activity;
import android.view.View;
import com.cyberlink.beautycircle.model.network.BcServer;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;
import java.util.Map;

public class LiveScheduleCard {
    public interface OnLoadedListener {
        void onLoaded();
    }

    public interface OnCardClickListener {
        void onCardClick();
    }

    private final Activity activity;
    private final View cardView;
    private final OnLoadedListener loadedListener;
    private OnCardClickListener cardClickListener;
    private boolean templateEnabled = true;
    private boolean active;
    private boolean shown;

    public LiveScheduleCard(Activity activity, View cardView, OnLoadedListener loadedListener) {
        this.activity = activity;
        this.cardView = cardView;
        this.loadedListener = loadedListener;
        if (cardView != null) {
            cardView.setVisibility(View.GONE);
            cardView.setOnClickListener(v -> {
                if (cardClickListener != null) {
                    cardClickListener.onCardClick();
                }
            });
        }
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        cardClickListener = listener;
    }

    public void setTemplateEnabled(boolean enabled) {
        templateEnabled = enabled;
        if (!enabled) {
            setShown(false);
        }
    }

    public View getCardView() {
        return cardView;
    }

    public boolean isShown() {
        return shown;
    }

    /** An active card loads the schedule; an inactive one stops showing. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active || !templateEnabled) {
            return;
        }
        BcServer.<NetworkCommon.ListResult<Map<String, Object>>>promise(() -> BcServer.getJson("/live/schedule", null,
                new TypeToken<NetworkCommon.ListResult<Map<String, Object>>>() { }.getType()))
                .done(new PromisedTask.Callback<NetworkCommon.ListResult<Map<String, Object>>>() {
                    @Override
                    protected void onDone(NetworkCommon.ListResult<Map<String, Object>> result) {
                        activity.runOnUiThread(() -> {
                            boolean any = result != null && result.results != null && !result.results.isEmpty();
                            setShown(any && LiveScheduleCard.this.active && templateEnabled);
                            if (any && loadedListener != null) {
                                loadedListener.onLoaded();
                            }
                        });
                    }
                });
    }

    private void setShown(boolean show) {
        shown = show;
        if (cardView != null) {
            cardView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
