package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku;

public class SkuStatus {
}
