package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.favorite;

public class FavoriteLook {
}
