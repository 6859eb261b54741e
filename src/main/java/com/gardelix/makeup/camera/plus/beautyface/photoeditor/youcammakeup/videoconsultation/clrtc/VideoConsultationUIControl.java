// Stand-in for the WebRTC call of a video consultation: no call server can be reached, so the
// call never connects. It keeps the call's state (started, ended, muted, camera off), the
// message handlers and the notes shown, masks the preview while not connected, and ends when hung up.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import android.view.View;
import android.widget.Toast;

import com.cyberlink.clgpuimage.CameraPanel;
import com.cyberlink.clgpuimage.FramePipeline;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneDuringTheCallEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TeachModeMessage;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.List;

/** The call screen of a video consultation over the app's own call channel. */
public class VideoConsultationUIControl extends VideoConsultBaseUI {
    /** Video quality presets of the camera stream. */
    public enum QVI {
        LOW(15), DEFAULT(24), HIGH(30);

        public final int fps;

        QVI(int fps) {
            this.fps = fps;
        }
    }

    private final MessageHelper messageHelper;
    /**
     * Taken when the object is built, not when the call connects, so the start time includes the
     * wait before connecting.
     */
    private final long callStartTime = System.currentTimeMillis();
    /**
     * Every selected or updated look is appended, duplicates included, and nothing here clears the
     * list.
     */
    private final List<String> looks = new ArrayList<>();
    /**
     * Once endCall sets this, nothing here clears it, whereas connected follows each connect and
     * disconnect report.
     */
    private boolean callEnded;
    private boolean connected;
    private boolean micMuted;
    private boolean localVideoOff;
    private boolean teachMode;
    private Toast note;
    private YMKOneToOneDuringTheCallEvent.Operation lastOperation;

    VideoConsultationUIControl(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
        this.messageHelper = new MessageHelper(this);
        // Set here and cleared in endCall, so the global consultation flag stays on from
        // construction until the call ends.
        VideoConsultationUtility.setVideoConsultation(true);
        messageHelper.addListener(TeachModeMessage.class, new MessageHelper.MessageListener<TeachModeMessage>() {
            /** The other side's enter turns teach mode on, its leave off; either is acknowledged. */
            @Override
            public void onMessage(TeachModeMessage message) {
                // Any action that doesn't map to ENTER turns teach mode off.
                teachMode = MessageHelper.Action.fromValue(message.action) == MessageHelper.Action.ENTER;
                // The acknowledgement is sent with NONE whatever the action was.
                messageHelper.onSendAck(MessageHelper.Error.NONE);
            }

            @Override
            public void onAck(TeachModeMessage message) {
            }
        });
        // The try-on button opens the panel of categories the call provides.
        tryOnMakeup.setOnClickListener(v -> showProvidedCategoriesPanel());
    }

    /** The call's products are queried as the call screen is created. */
    @Override
    public void onCreate() {
        super.onCreate();
        // The checkout flow starts with the activity's default session.
        startCheckoutFlow(activity.acquireDefaultSession());
    }

    public boolean isInTeachMode() {
        return teachMode;
    }

    public boolean isPreviewMode() {
        // meetingInfo may be null before the meeting is known; this check and isBa then answer
        // false.
        return meetingInfo != null && meetingInfo.preview;
    }

    public boolean isBa() {
        return meetingInfo != null && meetingInfo.isBa;
    }

    /**
     * True only between a connect report and the next disconnect report or endCall, because
     * endCall also clears connected.
     */
    public boolean isCallActive() {
        return connected && !callEnded;
    }

    /**
     * Cancels any note still showing first, so only one note is held and quick successive notes
     * replace each other instead of queueing.
     */
    public void showNote(int messageResId) {
        dismissNote();
        note = Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT);
        note.show();
    }

    public void showNote(String message) {
        dismissNote();
        note = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        note.show();
    }

    public void dismissNote() {
        if (note != null) {
            note.cancel();
            note = null;
        }
    }

    /** The looks the other side selected or updated, latest last. */
    public List<String> getLooks() {
        return looks;
    }

    @Override
    void onOperationRequested(YMKOneToOneDuringTheCallEvent.Operation operation) {
        // Only remembered; each request overwrites the previous one.
        lastOperation = operation;
    }

    /** The last call operation the user asked for (mute, camera, hang up...). */
    public YMKOneToOneDuringTheCallEvent.Operation getLastOperation() {
        return lastOperation;
    }

    @Override
    long getCallStartTime() {
        return callStartTime;
    }

    @Override
    boolean isCallEnded() {
        return callEnded;
    }

    /**
     * Returns a constant: the remote side is always reported with its video off, whatever the
     * connection state.
     */
    @Override
    public boolean isRemoteVideoOn() {
        return false;
    }

    /**
     * Returns a constant: the remote side is always reported as muted.
     */
    @Override
    boolean isRemoteMuted() {
        return true;
    }

    @Override
    boolean isMicMuted() {
        return micMuted;
    }

    @Override
    boolean isLocalVideoOff() {
        return localVideoOff;
    }

    @Override
    public boolean hangUp() {
        // A second hang-up returns false and does nothing, so endCall's cleanup runs only once
        // through this path.
        if (callEnded) {
            return false;
        }
        endCall();
        return true;
    }

    @Override
    void registerMessageHandler(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        messageHelper.addListener(type, listener);
    }

    @Override
    void unregisterMessageHandler(Class<? extends BaseMessage> type, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        messageHelper.removeListener(type, listener);
    }

    @Override
    ListenableFuture<Void> handleMessage(BaseMessage msg) {
        // Outgoing messages go to the helper unchanged, and the caller gets the helper's own
        // future.
        return messageHelper.send(msg);
    }

    @Override
    ListenableFuture<Void> handleMessageError(MessageHelper.Error error) {
        return messageHelper.onSendAck(error);
    }

    @Override
    public void onLookSelected(String lookInfo) {
        looks.add(lookInfo);
    }

    @Override
    public void onLookUpdated(String lookInfo) {
        // Selected and updated looks go into the same list, with nothing to tell them apart.
        looks.add(lookInfo);
    }

    @Override
    void onCallConnected() {
        connected = true;
        refreshCallUi();
    }

    @Override
    void onCallDisconnected() {
        connected = false;
        refreshCallUi();
    }

    @Override
    void onRemoteJoined() {
        // The other side joining counts as the call connecting.
        onCallConnected();
    }

    @Override
    public void onSessionStarted() {
        // The advisor side starts a session in teach mode and the customer side out of it; a later
        // teach-mode message overrides this.
        teachMode = isBa();
    }

    @Override
    CameraPanel getRenderer() {
        // No renderer is supplied; callers in the base class get null.
        return null;
    }

    @Override
    FramePipeline.Source<? super FramePipeline.Frame> getPreviewSource() {
        // No preview source is supplied, so nothing is fed from a preview here.
        return null;
    }

    /** Until the call connects, the preview is masked with its waiting text (posted: the camera threads report too). */
    @Override
    void refreshCallUi() {
        // isCallActive is read when the posted task runs on the UI thread, not when the refresh
        // was asked for, so the latest state wins.
        AppContext.runOnUiThread(() -> mainPreviewOffMask.setVisibility(isCallActive() ? View.GONE : View.VISIBLE));
    }

    @Override
    void onCameraStateChanged(boolean cameraEnabled) {
        localVideoOff = !cameraEnabled;
        // Turning the camera off also hides the web view component, and turning it on shows it
        // again.
        webViewComponent.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void endCall() {
        // The flags are cleared first so isCallActive turns false at once; then the global flag is
        // cleared, the note dismissed and the message channel closed last.
        callEnded = true;
        connected = false;
        VideoConsultationUtility.setVideoConsultation(false);
        dismissNote();
        messageHelper.close();
    }

    @Override
    void onProductSelected(SkuUnit selectedSku, int index) {
    }

    public void setMicMuted(boolean muted) {
        // Only recorded for isMicMuted; no audio device is touched here.
        micMuted = muted;
    }
}
