package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer;

public class ImageViewer {
}
