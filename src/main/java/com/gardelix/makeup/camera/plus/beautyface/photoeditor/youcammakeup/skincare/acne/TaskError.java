package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

public class TaskError {
}
