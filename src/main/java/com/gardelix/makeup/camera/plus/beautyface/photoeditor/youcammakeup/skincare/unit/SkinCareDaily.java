package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

public final class SkinCareDaily {
}
