package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

public class Event {
}
