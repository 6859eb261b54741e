package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

public class LegacyDao extends ImageDao {
}
