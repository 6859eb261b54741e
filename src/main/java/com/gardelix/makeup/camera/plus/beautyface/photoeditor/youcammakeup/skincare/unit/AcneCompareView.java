package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

public class AcneCompareView {
}
