/*
 * Pairs each constant with a fixed lowercase string that getType returns; that string can differ
 * from the constant's own name, so callers should use getType.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

public enum CrossType {
    YMK_LAUNCHER_TITLE("ymk_launcher_tile"),
    YMK_RESULT_PAGE("ymk_result_page"),
    YMK_LOBBY_YCF("ymk_lobby_ycf"),
    YMK_LOBBY_COVERGILR("ymk_lobby_covergirl"),
    YMK_LOBBY_NAIL("ymk_lobby_nail"),
    YMK_SHARE("ymk_share"),
    ;

    private final String type;

    CrossType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
