// Stand-in for the WebRTC video stream of a consultation: frames are taken from the camera
// pipeline while streaming and counted; there is no remote peer to send them to.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import com.cyberlink.clgpuimage.FramePipeline;

/** Takes the camera's frames while the consultation streams them. */
public class VideoConsultationStreamingFilter implements FramePipeline.Sink<FramePipeline.Frame> {
    /** Told about each frame taken while streaming. */
    public interface StreamListener {
        /**
         * Called on the thread that delivers the frame, after the count and time stamp have been
         * updated.
         */
        void onFrame(FramePipeline.Frame frame);
    }

    /** Told when the stream's state changes ("prepare", "start", "pause", "resume", "dispose"). */
    public interface EventListener {
        void onEvent(String event);
    }

    private StreamListener streamListener;
    private EventListener eventListener;
    /**
     * Gates onFrame; it is volatile so a state change made on one thread is seen by the thread
     * that delivers frames.
     */
    private volatile boolean streaming;
    /**
     * Only prepare resets it; pause and resume keep counting from where it was.
     */
    private volatile long frameCount;

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    private void event(String name) {
        if (eventListener != null) {
            eventListener.onEvent(name);
        }
    }

    /**
     * Resets the count without changing streaming, so calling prepare while streaming keeps taking
     * frames.
     */
    public void prepare() {
        frameCount = 0;
        event("prepare");
    }

    public void start() {
        streaming = true;
        event("start");
    }

    /**
     * pause and dispose stop frames the same way and differ only in the event name; dispose keeps
     * the listeners and the count.
     */
    public void pause() {
        streaming = false;
        event("pause");
    }

    public void resume() {
        streaming = true;
        event("resume");
    }

    public void dispose() {
        streaming = false;
        event("dispose");
    }

    public boolean isStreaming() {
        return streaming;
    }

    private volatile int width;
    private volatile int height;
    /**
     * Set from System.nanoTime on each counted frame; that clock is monotonic, so the value only
     * orders frames and is not wall-clock time.
     */
    private volatile long timestampNs;

    /** The size the frames are sent in. */
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The time of the last frame taken (ns), or 0 before any frame. */
    public long getTimestamp() {
        return timestampNs;
    }

    /** The encoder of the stream; the stand-in has no codec behind it. */
    public org.webrtc.MediaCodecPfVideoEncoder createEncoder() {
        return new org.webrtc.MediaCodecPfVideoEncoder();
    }

    /** The frames taken since prepare. */
    public long getFrameCount() {
        return frameCount;
    }

    @Override
    public void onFrame(FramePipeline.Frame frame) {
        // Frames that arrive while not streaming are dropped without being counted or passed on.
        if (!streaming) {
            return;
        }
        // Example: prepare, start, three frames, pause, two frames, resume, one frame leaves the
        // count at 4.
        frameCount++;
        timestampNs = System.nanoTime();
        if (streamListener != null) {
            streamListener.onFrame(frame);
        }
    }
}
