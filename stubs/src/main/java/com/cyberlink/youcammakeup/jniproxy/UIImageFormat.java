// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

public enum UIImageFormat {
    FORMAT_JPEG, FORMAT_PNG
}
