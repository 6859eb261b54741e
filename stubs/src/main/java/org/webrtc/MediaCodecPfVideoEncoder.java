// Stand-in for the WebRTC video stack; plain Java, no native code.
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
