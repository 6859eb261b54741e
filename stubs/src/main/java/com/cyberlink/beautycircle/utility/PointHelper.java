// Replaces the BeautyCircle reward points: records the actions done (points are off).
package com.cyberlink.beautycircle.utility;

import java.util.ArrayList;
import java.util.List;

public final class PointHelper {
    public static final PointHelper INSTANCE = new PointHelper();

    private final List<PointActionSetting> actions = new ArrayList<>();

    private PointHelper() {
    }

    public synchronized void recordAction(PointActionSetting action, long time, boolean notify) {
        actions.add(action);
    }

    public synchronized List<PointActionSetting> getRecordedActions() {
        return new ArrayList<>(actions);
    }
}
