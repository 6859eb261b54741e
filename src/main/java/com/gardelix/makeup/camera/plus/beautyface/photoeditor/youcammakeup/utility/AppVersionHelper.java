/*
 * Parses version names into Version triples and orders them. needsUpdate parses both names and
 * reports whether the current one is older. Any unreadable name parses to the shared INVALID
 * instance, which needsUpdate detects by identity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import java.util.Comparator;

/**
 * Version names of the form "major.minor.patch" (missing parts are 0, a suffix after a space or
 * dash is ignored) and their order.
 */
public final class AppVersionHelper {

    /** Orders versions by major, then minor, then patch. */
    public static final Comparator<Version> VERSION_COMPARATOR = (a, b) -> {
        if (a.major != b.major) {
            return Integer.compare(a.major, b.major);
        }
        if (a.minor != b.minor) {
            return Integer.compare(a.minor, b.minor);
        }
        return Integer.compare(a.patch, b.patch);
    };

    private AppVersionHelper() {
    }

    public static final class Version {
        /** What an unreadable version name parses to. */
        public static final Version INVALID = new Version(-1, -1, -1);

        public final int major;
        public final int minor;
        public final int patch;

        Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        @Override
        public String toString() {
            // "5.12" parses and prints as "5.12.0".
            return major + "." + minor + "." + patch;
        }
    }

    /** "5.12.1" gives 5, 12, 1; null, empty or non-numeric names give {@link Version#INVALID}. */
    public static Version parse(String versionName) {
        if (versionName == null) {
            return Version.INVALID;
        }
        // Example: " 5.12.1-beta " is trimmed and cut at the first space or dash, giving "5.12.1".
        String core = versionName.trim().split("[ \\-]", 2)[0];
        if (core.isEmpty()) {
            return Version.INVALID;
        }
        // Java's split drops trailing empty parts, so "5." reads as 5.0.0, while "5..1" keeps an
        // empty middle part that parseInt rejects.
        String[] parts = core.split("\\.");
        if (parts.length > 3) {
            return Version.INVALID;
        }
        // Parts that are not given stay 0: "5.12" gives 5.12.0.
        int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
                if (numbers[i] < 0) {
                    return Version.INVALID;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric part, or one beyond the int range, throws here and gives INVALID.
            return Version.INVALID;
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }

    /** True when the latest version is readable and newer than the current one. */
    public static boolean needsUpdate(String currentVersionName, String latestVersionName) {
        Version current = parse(currentVersionName);
        Version latest = parse(latestVersionName);
        // Example: "5.10.0" against "5.12" gives true; "5.12.0" against "5.12" compares equal and
        // gives false.
        return current != Version.INVALID && latest != Version.INVALID && VERSION_COMPARATOR.compare(current, latest) < 0;
    }
}
