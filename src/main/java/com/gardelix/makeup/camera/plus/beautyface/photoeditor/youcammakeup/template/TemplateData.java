package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

public class TemplateData {
}
