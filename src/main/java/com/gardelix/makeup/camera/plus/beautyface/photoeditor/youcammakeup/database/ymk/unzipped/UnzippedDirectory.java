package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.unzipped;

public class UnzippedDirectory {
}
