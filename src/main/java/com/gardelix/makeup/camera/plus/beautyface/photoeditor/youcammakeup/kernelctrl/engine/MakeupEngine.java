package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine;

public class MakeupEngine {
}
