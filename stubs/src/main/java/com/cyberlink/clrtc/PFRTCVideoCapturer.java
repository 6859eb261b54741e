// Stand-in for the native makeup engine; plain Java, no native code.
package com.cyberlink.clrtc;

public class PFRTCVideoCapturer {
}
