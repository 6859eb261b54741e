// Stand-in for the WebRTC video stack's hardware video encoder; no codec behind it.
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
