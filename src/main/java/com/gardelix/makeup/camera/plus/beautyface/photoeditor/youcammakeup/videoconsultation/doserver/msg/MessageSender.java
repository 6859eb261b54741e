package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultBaseUI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

/**
 * A message sender with some message-relative operations.
 */
public interface MessageSender {
    MessageSender NOP = new MessageSender() {

        @Override
        public ListenableFuture<Void> send(BaseMessage message) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public ListenableFuture<Void> onSendAck(MessageHelper.Error error) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> l) {

        }

        @Override
        public void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> l) {

        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isSending() {
            return false;
        }

        @Override
        public boolean isInTeachMode() {
            return false;
        }

        @Override
        public SkuPurchaseHandler getSkuPurchaseHandler() {
            return null;
        }

        @Override
        public VideoConsultBaseUI getCallSession() {
            return null;
        }

        @Override
        public void setApplyFuture(ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future) {}
    };

    /**
     * add a listener to listen message that type is instance of <code>clazz</code>
     */
    void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> l);

    /**
     * remove a registered listener
     */
    void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> l);

    /**
     * send a message. E.g. SKU present info, makeup data, etc
     */
    ListenableFuture<Void> send(BaseMessage message);

    /**
     * when previous pending message is sent, call onSendAck, and then
     * the next pending message will be sent.
     */
    ListenableFuture<Void> onSendAck(MessageHelper.Error error);

    /**
     * check if the teaching mode is connected
     */
    boolean isConnected();

    /**
     * check if the teaching mode is sending some message
     */
    boolean isSending();

    /**
     * check whether the videoconsult session is in teach mode or not
     */
    boolean isInTeachMode();

    /**
     * returns the SKU purchase handler, if any.
     */
    SkuPurchaseHandler getSkuPurchaseHandler();

    /**
     * returns the current call session, if any.
     */
    VideoConsultBaseUI getCallSession();

    /**
     * sets the future of the effect being applied.
     */
    void setApplyFuture(ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future);
}
