package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

public final class TemplateUtils {
}
