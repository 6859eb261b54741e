// Stand-in for the WebRTC video stack's streaming hook: what a video-call capturer asks of its frame source.
package com.cyberlink.clrtc;

import org.webrtc.MediaCodecPfVideoEncoder;

public interface StreamingController {
    void onCaptureFormatChanged(int format, int width, int height);

    MediaCodecPfVideoEncoder createVideoEncoder();

    void dispose();

    long getCurrentTimestamp();
}
