package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

public class ImageDao {
    public static final class ErrorHolder {
        public String message;
    }
}
