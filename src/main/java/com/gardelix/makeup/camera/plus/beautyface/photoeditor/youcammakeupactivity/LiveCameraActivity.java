/*
 * Camera activity that rebuilds its launch intent from stored preferences after state restore, but
 * only when the current intent carries neither a SKU id nor a look id. The new intent turns on
 * live camera mode and carries the stored SKU, pattern, type, item, history list, look and
 * download URL values, so later calls to getIntent return the last saved makeup choice.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyberlink.beautycircle.BcPreferences;

public class LiveCameraActivity extends CameraActivity
{
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Both extras must be empty; if either one is set, the caller has already chosen what to
        // show and the intent is kept.
        if (getIntent() != null && TextUtils.isEmpty(getIntent().getStringExtra("extra_sku_guid")) &&
                TextUtils.isEmpty(getIntent().getStringExtra("extra_look_guid")))
        {
            // A fresh intent replaces the old one, so any other extras on the original intent are
            // lost.
            Intent intent = new Intent();
            intent.putExtra("LiveCameraMode", true);
            // Each preference read defaults to null when unset, which puts a null string extra on
            // the intent.
            intent.putExtra("extra_sku_guid", BcPreferences.get().getString("PREF_SKU_GUID", null));
            intent.putExtra("extra_sku_pattern_guid", BcPreferences.get().getString("PREF_SKU_PATTERN_GUID", null));
            intent.putExtra("extra_sku_type", BcPreferences.get().getString("PREF_SKU_TYPE", null));
            intent.putExtra("extra_sku_item_guid", BcPreferences.get().getString("PREF_SKU_ITEM_GUID", null));
            intent.putExtra("extra_history_sku_list", BcPreferences.get().getString("PREF_HISTORY_SKU_INFO", null));
            intent.putExtra("extra_look_guid", BcPreferences.get().getString("PREF_LOOK_GUID", null));
            intent.putExtra("extra_download_url", BcPreferences.get().getString("PREF_LOOK_DOWNLOAD_URL", null));

            setIntent(intent);
        }
    }
}
