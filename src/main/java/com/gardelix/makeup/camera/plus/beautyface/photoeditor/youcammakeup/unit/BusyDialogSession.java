/*
 * Gives CustomBusySession a back-key setter under the dialog listener's name; it forwards to
 * setBackPressListener, which hands the listener to setDialog.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import w.dialogs.OnBackPressedListener;

/** The activity's busy dialog session, whose back key can be handled by the panel. */
public interface BusyDialogSession extends CustomBusySession {
    default void setOnBackPressedListener(OnBackPressedListener listener) {
        setBackPressListener(listener);
    }
}
