// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public final class CommonJNI {
    private CommonJNI() {
    }

    /** Pointer width of the running JVM, as the native runtime would report it. */
    public static int RuntimeHelper_GetNativePointerSizeInBits() {
        String model = System.getProperty("sun.arch.data.model", "64");
        try {
            return Integer.parseInt(model);
        } catch (NumberFormatException e) {
            return 64;
        }
    }
}
