// Stand-in for the WebRTC video stack's device capability list: reads the model list resource it is given.
package com.cyberlink.clrtc.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DeviceCapability {
    private static volatile String deviceList = "";

    private DeviceCapability() {
    }

    /** Loads the device list from a raw resource; an unreadable resource leaves it empty. */
    public static void init(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            deviceList = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            deviceList = "";
        }
    }

    public static String getDeviceList() {
        return deviceList;
    }
}
