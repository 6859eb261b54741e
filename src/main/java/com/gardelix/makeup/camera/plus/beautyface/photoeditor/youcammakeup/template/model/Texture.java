package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model;

public class Texture {
}
