/*
 * Holds the LookPrimitive of one favorite look as given; the reference is kept unchecked and may
 * be null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.favorite;

import com.pf.ymk.model.YMKPrimitiveData;

/** A look the user marked favorite. */
public class FavoriteLook {
    private final YMKPrimitiveData.LookPrimitive info;

    public FavoriteLook(YMKPrimitiveData.LookPrimitive info) {
        this.info = info;
    }

    public YMKPrimitiveData.LookPrimitive getInfo() {
        return info;
    }
}
