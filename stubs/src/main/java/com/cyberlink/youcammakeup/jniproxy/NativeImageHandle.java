// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** A handle to an image the engine holds: here the buffer itself. */
public class NativeImageHandle {
    private final NativeImageBuffer buffer;

    public NativeImageHandle(NativeImageBuffer buffer) {
        this.buffer = buffer;
    }

    public NativeImageBuffer getBuffer() {
        return buffer;
    }
}
