/*
 * Reacts to session callbacks: a session start sends a session-start analytics event, while a
 * session end records the launch time, schedules the daily promotion, stamps the rule-notification
 * session time with the current clock and refreshes exclusive mode only while it is active.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import com.cyberlink.uma.countly.callback.EventCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau.DauPromoteUnit;

public class SessionMonitor implements EventCallback {

    @Override
    public void onEventStart(String sessionId, String sessionName) {
        new SessionStartEvent().send();
    }

    @Override
    public void onEventEnd(final String sessionId, final String sessionName) {
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleDailyPromotion("YMKSessionMonitor");
        com.perfectcorp.rulenotification.RuleNotifications.setSessionTime(System.currentTimeMillis());
        if (ExclusiveModeUnit.isActive()) {
            ExclusiveModeUnit.update();
        }
    }
}
