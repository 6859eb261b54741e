/*
 * Drives the streaming filter through a small status machine for the native video capturer.
 * Construction registers one 640x368, 30 fps capture format, stamped with the filter's timestamp.
 * advanceStatus moves UNKNOWN to PREPARING to START, or PAUSE to RESUME, and calls the matching
 * filter method at each step; pause and dispose move to PAUSE and DISPOSE. The status is held only
 * here, while the filter is exposed both directly and as the frame sink.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.clgpuimage.FramePipeline;
import com.cyberlink.clrtc.PFRTCVideoCapturer;
import com.cyberlink.clrtc.StreamingController;

import org.webrtc.MediaCodecPfVideoEncoder;

/**
 * Used to control the streaming process.
 */
public final class VideoConsultationStreamingCtrl implements StreamingController {
    /**
     * PREPARING and START are each reachable only from the one status before them, and both checks
     * throw otherwise.
     */
    public static enum Status {
        START,
        PAUSE,
        RESUME,
        DISPOSE,
        UNKNOWN,
        PREPARING,
    }

    private final VideoConsultationStreamingFilter filter = new VideoConsultationStreamingFilter();
    private Status status;

    public VideoConsultationStreamingCtrl() {
        // The status is set first; the timestamp used by the format comes from the filter field,
        // whose initializer has already run.
        reset();
        addSupportedCaptureFormat();
    }

    private void addSupportedCaptureFormat(){
        final int videoWidth = 640;
        final int videoHeight = 368;
        final int fps = 30;
        long timeStamp = getCurrentTimestamp();
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(timeStamp,videoWidth, videoHeight, fps, 17);
    }

    public void reset(){
        // Returns to UNKNOWN without touching the filter, so the next advanceStatus prepares
        // again, including after DISPOSE.
        status = Status.UNKNOWN;
    }

    /**
     * This method can only be called when status is Status.PREPARING
     */
    private void startStreaming() {
        // advanceStatus calls this only from PREPARING, so the throw guards other callers.
        if(status != Status.PREPARING){
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.logger().info("VideoConsultationStreamingCtrl", "startStreaming");
        status = Status.START;
        filter.start();
    }

    /**
     * This method can only be called when status is Status.UNKNOWN
     */
    private void prepareStreaming(){
        if(status != Status.UNKNOWN){
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.logger().info("VideoConsultationStreamingCtrl", "prepareStreaming");
        status = Status.PREPARING;
        filter.prepare();
    }

    /**
     * Reached only through pause, which allows it only from START or RESUME.
     */
    private void pauseStreaming(){
        DoNetworkManager.logger().info("VideoConsultationStreamingCtrl", "pauseStreaming");
        status = Status.PAUSE;
        filter.pause();
    }

    private void resumeStreaming(){
        DoNetworkManager.logger().info("VideoConsultationStreamingCtrl", "resumeStreaming");
        status = Status.RESUME;
        filter.resume();
    }

    private void disposeStreaming(){
        DoNetworkManager.logger().info("VideoConsultationStreamingCtrl", "disposeStreaming");
        status = Status.DISPOSE;
        // Runs from any status, including DISPOSE again, and calls filter.dispose each time.
        filter.dispose();
    }

    // Getter and Setter

    public VideoConsultationStreamingFilter getStreamingFilter() {
        return filter;
    }

    public FramePipeline.Sink<? super FramePipeline.Frame> getSink() {
        return filter;
    }

    public void setStreamListener(VideoConsultationStreamingFilter.StreamListener streamListener) {
        filter.setStreamListener(streamListener);
    }

    public void setEventListener(VideoConsultationStreamingFilter.EventListener eventListener) {
        filter.setEventListener(eventListener);
    }

    // Override

    @Override
    public void onCaptureFormatChanged(int format, int useWidth, int useHeight) {
    }

    @Override
    public MediaCodecPfVideoEncoder createVideoEncoder() {
        return filter.createEncoder();
    }

    @Override
    public void dispose() {
        disposeStreaming();
    }

    @Override
    public long getCurrentTimestamp() {
        return filter.getTimestamp();
    }

    // Other public method

    public void advanceStatus(){
        // Each call takes a single step, so a fresh controller needs two calls to reach START:
        // UNKNOWN to PREPARING, then PREPARING to START. START, RESUME and DISPOSE are left
        // unchanged.
        if(status == Status.UNKNOWN){
            prepareStreaming();
        }else if(status == Status.PREPARING){
            startStreaming();
        }else if(status == Status.PAUSE){
            resumeStreaming();
        }else if(status == Status.START || status == Status.RESUME){

        }else if(status == Status.DISPOSE){

        }else{
            throw new IllegalStateException("status:" + status + " is illegal");
        }
    }

    public void setResolution(int goalWidth, int goalHeight) {
        filter.setResolution(goalWidth, goalHeight);
    }
    public void pause(){
        // Calls made in UNKNOWN, PREPARING, PAUSE or DISPOSE are ignored.
        if(status == Status.RESUME || status == Status.START){
            pauseStreaming();
        }
    }
}
