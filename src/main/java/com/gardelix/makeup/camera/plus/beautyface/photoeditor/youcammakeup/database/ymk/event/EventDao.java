package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event;

public final class EventDao {
}
