package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

public class MakeupItem {
}
