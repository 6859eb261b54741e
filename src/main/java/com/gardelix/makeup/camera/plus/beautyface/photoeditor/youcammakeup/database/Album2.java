package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

public class Album2 {
}
