package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

public final class PanelDataCenter {
    public enum LookType {
        NONE, USERMADE, COSTUME
    }

    public enum SupportMode {
        ALL, LIVE, EDIT
    }
}
