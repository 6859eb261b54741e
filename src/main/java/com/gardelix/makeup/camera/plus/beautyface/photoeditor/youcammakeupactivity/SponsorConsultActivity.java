/*
 * Acts as a pass-through screen: it reads a SkuTryItUrl from the start intent, copies its type and
 * its sku and item guids into extras for CameraActivity with SponsoredMode set, and finishes in
 * every case.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;

/**
 * Opens a sponsored product (extra "URL_CONTENT") in the makeup camera in sponsored mode, then
 * closes.
 */
public class SponsorConsultActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkuTemplateUtils.SkuTryItUrl sku = (SkuTemplateUtils.SkuTryItUrl) getIntent().getSerializableExtra("URL_CONTENT");
        // Without the URL_CONTENT extra the camera is not opened; the activity just closes.
        if (sku != null) {
            startActivity(new Intent(getApplicationContext(), CameraActivity.class)
                    .putExtra("SponsoredMode", true)
                    .putExtra("SkuType", sku.type)
                    .putExtra("SkuGuid", sku.skuGuid)
                    .putExtra("SkuItemGuid", sku.itemGuid));
        }
        finish();
    }
}
