/*
 * Keeps a list of image state listeners and calls each of them, in registration order, with every
 * event passed to notifyListeners.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands image state changes to the registered listeners.
 */
public class ImageStateNotifier {

    public interface ImageStateListener {
        void onImageStateChanged(ImageStateChangedEvent event);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified without
     * breaking the loop. Such changes take effect from the next event.
     */
    private final List<ImageStateListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ImageStateListener listener) {
        // Null is ignored and a listener already present is not added twice, so each listener is
        // called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ImageStateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(ImageStateChangedEvent event) {
        for (ImageStateListener listener : listeners) {
            listener.onImageStateChanged(event);
        }
    }
}
