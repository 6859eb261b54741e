package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.records;

public class TemplateRecord {
}
