// Stand-in for the WebRTC video stack; plain Java, no native code.
package com.cyberlink.clrtc;

public interface StreamingController {
}
