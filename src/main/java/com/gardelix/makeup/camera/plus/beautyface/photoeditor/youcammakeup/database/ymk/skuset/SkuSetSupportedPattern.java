package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset;

public class SkuSetSupportedPattern {
}
