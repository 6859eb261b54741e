/*
 * Accepts an intent only if it carries extras or data, and also either a download category id
 * extra or an action-URL data URI.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.content.Intent;
import android.net.Uri;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.pf.common.utility.Log;

public class IntentValidator {
    public IntentValidator() {
    }

    public static boolean isValidIntent(Intent intent, String logTag) {
        // Example: an intent with extras but no category id and no data fails the next check and
        // returns false.
        if (intent != null && intent.getExtras() != null || intent != null && intent.getData() != null) {
            if (!intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID") && !isActionUrlIntent(intent)) {
                Log.debug(logTag, "[onNewIntent] intent didn't contain CategoryID");
                return false;
            } else {
                return true;
            }
        } else {
            Log.debug(logTag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }
    }

    private static boolean isActionUrlIntent(Intent intent) {
        Uri actionUri = intent.getData();
        // An intent without data is never treated as an action-URL intent.
        return actionUri != null && ActionUrlHelper.isActionUrl(actionUri.toString());
    }
}
