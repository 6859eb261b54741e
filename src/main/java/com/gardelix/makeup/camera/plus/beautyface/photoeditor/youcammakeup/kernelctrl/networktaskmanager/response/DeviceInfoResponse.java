/*
 * Gives the devices bound to a store, from an answer that Gson fills into a data object holding a
 * device list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

/**
 * The store's device information: the devices bound to it. Read by Gson.
 */
public class DeviceInfoResponse extends GsonBaseResponse {

    private Data data;

    public Data getData() {
        // Null when the answer has no "data" object, so callers must check before reading the
        // devices.
        return data;
    }

    public static class Data {
        private List<BindDevice> bindDevices;

        public List<BindDevice> getBindDevices() {
            return bindDevices != null ? bindDevices : Collections.<BindDevice>emptyList();
        }
    }

    public static class BindDevice {
        /**
         * Each of these fields is null when its key is absent.
         */
        private String id;
        private String deviceName;
        private String deviceId;

        public String getId() {
            return id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
