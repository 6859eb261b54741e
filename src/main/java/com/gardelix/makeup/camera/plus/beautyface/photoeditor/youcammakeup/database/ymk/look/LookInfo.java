package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.look;

public class LookInfo {
}
