package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

/**
 * Answer of the product search query for an activation code and a brand: callers read it as a
 * {@link BrandCheckResponse} (is the code valid for the brand).
 */
public class ProductSearchResponse extends BrandCheckResponse {
}
