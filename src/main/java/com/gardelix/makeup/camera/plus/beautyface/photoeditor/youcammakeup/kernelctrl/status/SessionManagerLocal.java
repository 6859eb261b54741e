/*
 * Maps image ids to ImageEditState histories for one local session type. A history is created on
 * the first get and carries the type's session name, so all its directories end in that name.
 * setState restarts a history at once on the calling thread, while setStateWithListener hands the
 * save to ApplyImageStateTask. clear releases every history before dropping it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.LegacyListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image edit histories of a session that is kept apart from the main one (e.g. fine-tuning), by
 * image id.
 */
public final class SessionManagerLocal {

    public enum LocalSessionType {
        FINE_TUNE("_fine_tune");

        /**
         * Passed as the sessionName of each ImageEditState and forms the last part of its session
         * directory.
         */
        final String sessionName;

        LocalSessionType(String sessionName) {
            this.sessionName = sessionName;
        }
    }

    private final LocalSessionType type;
    private final Map<Long, ImageEditState> states = new ConcurrentHashMap<>();

    public SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    public ImageEditState get(long imageId) {
        // When no history exists, an empty one is created and stored, so get never returns null.
        // An empty history still returns null for its info.
        ImageEditState state = states.get(imageId);
        if (state == null) {
            state = new ImageEditState(imageId, type.sessionName);
            states.put(imageId, state);
        }
        return state;
    }

    public boolean has(long imageId) {
        // True only when a history exists and has a current state; unlike get, it creates nothing.
        return states.containsKey(imageId) && states.get(imageId).getImageStateInfo() != null;
    }

    public ImageStateInfo getInfo(long imageId) {
        // Creates an empty history as a side effect when the id is new.
        return get(imageId).getImageStateInfo();
    }

    public void setState(ImageStateInfo info, EngineImageInput input, FineTuneToolBar.FineTuneTabType tabType) {
        get(info.imageId).setImageState(info, input, tabType);
    }

    /**
     * Saves the state on a worker thread and tells the listener the outcome.
     */
    public void setStateWithListener(ImageStateInfo info, EngineImageInput input, FineTuneToolBar.FineTuneTabType tabType, LegacyListener listener) {
        new ApplyImageStateTask(get(info.imageId), info, input, tabType, listener).execute();
    }

    public void clear() {
        for (ImageEditState state : states.values()) {
            state.release();
        }
        states.clear();
    }
}
