// Replaces the maker's common library (com.pf.common.android.DeviceUtils): memory, CPU and screen facts of the device.
package com.pf.common.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pf.common.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceUtils {

    /** 3 GB in kB: devices with at least this much memory count as high end. */
    private static final int HIGH_END_MEMORY_KB = 3 * 1024 * 1024;

    private DeviceUtils() {
    }

    /** Total memory in kB; null when unknown. */
    public static Integer getMemorySize() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Integer.valueOf(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** The highest CPU clock in kHz; null when unknown. */
    public static Integer getMaxCpuFrequency() {
        Integer max = null;
        for (int cpu = 0; ; cpu++) {
            File file = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
            if (!file.exists()) {
                break;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                int value = Integer.parseInt(reader.readLine().trim());
                max = max == null ? value : Math.max(max, value);
            } catch (IOException | RuntimeException e) {
                break;
            }
        }
        return max;
    }

    public static boolean isTablet() {
        Configuration configuration = AppContext.getContext().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static boolean isHighEndDevice() {
        Integer memory = getMemorySize();
        return memory != null && memory >= HIGH_END_MEMORY_KB && Runtime.getRuntime().availableProcessors() >= 4;
    }

    /** The Wi-Fi MAC address, or "" when the system does not give it. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // fall through to the Wi-Fi manager
        }
        WifiManager wifi = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
    }
}
