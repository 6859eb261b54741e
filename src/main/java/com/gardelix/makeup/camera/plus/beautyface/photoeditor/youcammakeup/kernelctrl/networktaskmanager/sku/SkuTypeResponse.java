package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.sku;

/** The SKU tree of one SKU type. */
public class SkuTypeResponse extends SkuListResponse {
}
