package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types;

public enum CategoryType {
    LOOKS, NATURAL_LOOKS, COSTUME_LOOKS, COLLAGES, EYE_LASHES, EYE_LINES, EYE_WEAR, FACE_PAINT, HAIR_BAND, HAT, NECKLACE, EARRINGS, WIGS
}
