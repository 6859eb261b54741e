package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess;

public final class Exporter {
}
