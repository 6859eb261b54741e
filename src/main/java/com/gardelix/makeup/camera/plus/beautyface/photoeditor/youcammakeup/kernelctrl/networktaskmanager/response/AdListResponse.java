/*
 * Holds the ad settings items that Gson fills in; getItems gives an empty list when the answer had
 * none.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

/**
 * The ad settings list; read by Gson.
 */
public class AdListResponse extends GsonBaseResponse {

    private List<Item> items;

    public List<Item> getItems() {
        return items != null ? items : Collections.<Item>emptyList();
    }

    public static class Item {
        /**
         * False when the JSON omits the field.
         */
        private boolean racingMode;

        public boolean isRacingMode() {
            return racingMode;
        }
    }
}
