package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

public class FaceChangeController {
}
