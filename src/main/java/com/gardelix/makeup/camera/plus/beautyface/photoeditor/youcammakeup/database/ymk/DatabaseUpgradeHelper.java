package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

public final class DatabaseUpgradeHelper {
}
