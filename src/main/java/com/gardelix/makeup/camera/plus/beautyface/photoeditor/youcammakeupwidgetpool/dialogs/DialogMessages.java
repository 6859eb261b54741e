/*
 * Maps a message key stored in a dialog's arguments to text from the app's resources and passes
 * any other string through unchanged.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.content.Context;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * Message keys a dialog is given in its arguments (BUNDLE_KEY_MESSAGE); the dialog shows the
 * text that belongs to the key in the current language.
 */
public final class DialogMessages {

    /** The photo was saved and can be shared. */
    public static final String SHARE_SAVED = "share_saved";

    private DialogMessages() {
    }

    /** The text for a key; any other text is shown as it is. */
    public static CharSequence resolve(Context context, String message) {
        // The match is exact and case-sensitive. A null message fails it and comes back as null.
        if (SHARE_SAVED.equals(message)) {
            // getText returns the resource as a CharSequence, so any styling in the string
            // resource is kept.
            return context.getText(R.string.photo_saved);
        }
        return message;
    }
}
