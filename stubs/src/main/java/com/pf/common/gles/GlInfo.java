// Replaces the maker's common library (com.pf.common.gles.GlInfo): limits of the device's OpenGL ES.
package com.pf.common.gles;

public final class GlInfo {

    /** The largest texture side to rely on; 2048 is supported by every OpenGL ES 2.0 device in use. */
    public static volatile int maxTextureSize = 2048;

    private GlInfo() {
    }
}
