/*
 * Carries consultation messages between this app and the socket layer. Outgoing BaseMessage
 * objects are encoded as typed JSON WireMessages and sent through a MessageDispatcher. Incoming
 * wire envelopes are decoded back by type and handed to listeners registered per message class.
 * Incoming requests are queued and delivered one at a time; the head stays current until onSendAck
 * answers it, which then delivers the next. Each send arms a 15-second timer keyed by its Action:
 * a matching incoming ack cancels it and completes the send's future, while expiry fails it, with
 * UI notes shown and dismissed along these steps.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg;

import android.util.Pair;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationUIControl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.callback.CallListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TeachModeMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TryLookMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TrySkinCareMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TrySkuMessage;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ycl.socket.SocketClient;
import ycl.socket.msg.JsonCodec;
import ycl.socket.msg.model.Envelope;
import ycl.socket.msg.model.WireMessage;

/**
 * A message transceiver.
 */
public class MessageHelper {
    /**
     * Socket-facing dispatcher; the constructor registers a handler so each received
     * WireEnvelope's payload is routed to onReceive.
     */
    private final MessageDispatcher dispatcher;
    private final VideoConsultationUIControl uiControl;

    /**
     * Listeners keyed by exact message class; lookups use Type.clazz, so a listener must be
     * registered under that exact class to receive anything.
     */
    private final Map<Class<? extends BaseMessage>, HashSet<MessageListener<? extends BaseMessage>>> messageListeners = new HashMap<>();
    /**
     * Holds at most one armed send timeout per Action; a second send with the same action replaces
     * the stored entry with its own timer.
     */
    private final Map<Action, Disposable> pendingTimeouts = new EnumMap<>(Action.class);
    /**
     * Received non-ack messages awaiting an answer; the head is the message currently delivered to
     * listeners and leaves only through onSendAck or when dispatchReceived drops it.
     */
    private final Queue<Pair<MessageHelper.Type, BaseMessage>> pendingMessages = new LinkedList<>();

    public MessageHelper(VideoConsultationUIControl uiControl) {
        this.uiControl = uiControl;
        this.dispatcher = new MessageDispatcher();
        this.dispatcher.register(Envelope.WireEnvelope.class, new SocketClient.MessageHandler<Envelope.WireEnvelope>() {
            @Override
            public void handle(SocketClient client, Envelope.WireEnvelope envelope) {
                onReceive(envelope.data);
            }
        });
    }

    public void setCallListener(CallListener callListener) {
        dispatcher.setCallListener(callListener);
    }

    public void sendOffset(DoNetworkCall.MsgOffset msgOffset) {
        dispatcher.sendOffset(msgOffset);
    }

    /**
     * Creates the set on first registration for a class; registering the same listener twice is
     * collapsed by the HashSet.
     */
    public void addListener(Class<? extends BaseMessage> clazz, MessageListener<? extends BaseMessage> l) {
        if (!messageListeners.containsKey(clazz)) {
            messageListeners.put(clazz, new HashSet<MessageListener<? extends BaseMessage>>(Collections.singletonList(l)));
        } else {
            Objects.requireNonNull(messageListeners.get(clazz)).add(l);
        }
    }

    /**
     * Unknown classes are ignored; a set emptied here stays in the map, and listenersFor then
     * treats it as empty.
     */
    public void removeListener(Class<? extends BaseMessage> clazz, MessageListener<? extends BaseMessage> l) {
        if (messageListeners.containsKey(clazz)) {
            Objects.requireNonNull(messageListeners.get(clazz)).remove(l);
        }
    }

    /**
     * True while any send still waits for its ack or timeout, since entries leave pendingTimeouts
     * only on ack or expiry.
     */
    public boolean hasPendingActions() {
        return !pendingTimeouts.isEmpty();
    }

    /**
     * send a message.
     */
    public ListenableFuture<Void> send(final BaseMessage message) {
        final SettableFuture<Void> future = SettableFuture.create();

        // Action strings that match no Action value resolve to NONE and are rejected in the else
        // branch without being sent.
        final MessageHelper.Action action = MessageHelper.Action.fromValue(message.action);
        if (action != MessageHelper.Action.NONE) {
            // A transport failure fails the returned future at once; a transport success leaves it
            // waiting for the ack or the timeout.
            FutureUtils.addCallback(sendMessage(message), new FutureCallback2<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(t);
                }
            });

            // show sending note
            if (action.sendingNote != -1) {
                uiControl.showNote(action.sendingNote);
            }

            // wait 15 seconds for the result
            final Disposable[] self = new Disposable[1];
            // The timer fires on the main thread after 15 seconds; disposing it earlier, as
            // dispatchAck does when the ack arrives, runs doOnDispose and completes the future
            // successfully.
            Disposable task = Completable.complete().delay(15L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        future.set(null);
                    }
                })
                .subscribe(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // If the dispose below triggers doOnDispose, its set(null) is ignored
                        // because a SettableFuture accepts only its first result.
                        future.setException(new TimeoutException("Timeout!! Send message over 15 sec."));

                        Disposable pendingTask = pendingTimeouts.get(action);
                        // Compares against this task's own Disposable so that, if a later send
                        // with the same action has replaced the entry, the newer timer is left
                        // armed.
                        if (pendingTask != null && pendingTask == self[0]) {
                            pendingTask.dispose();
                            pendingTimeouts.remove(action);
                        }

                        uiControl.dismissNote();
                    }
                });
            self[0] = task;
            pendingTimeouts.put(action, task);
        } else {
            // The rejection is also logged by the callback below, which every returned future
            // gets.
            future.setException(new IllegalArgumentException("message action is NONE:\n" + message));
            Toaster.show("message action is NONE:\n" + message);
        }

        // Logging only; the caller receives this same future and handles the outcome itself.
        FutureUtils.addCallback(future, new FutureCallback2<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onFailure(Throwable t) {
                DoNetworkManager.logger().error(TAG, "send message failed: " + t);
            }
        });
        return future;
    }

    /**
     * Errors reported with an ack.
     */
    public enum Error {
        //                 errCode,    reason
        NONE(               0,          "None"),
        DOWNLOAD_SKU_FAIL(  1,          "Download sku fail"),
        LOOK_NOT_FOUND(     2,          "Look not found"),
        LOOK_ITEM_OR_METADATA_IS_EMPTY(3,"Look item or metadata is empty"),
        STATUS_CODE_NOT_FOUND(4,         "Status code not found"),
        DOWNLOAD_LOOK_FAIL( 5,          "Download look fail"),
        TRY_SKU_MAKEUP_LIST_IS_EMPTY(6,"Try sku makeup list is empty"),
        GET_APPLY_CONFIGURATION_FAIL(7,"Get apply configuration fail"),
        TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8,"Try skin care product is empty"),
        QUERY_SKIN_CARE_PRODUCT_FAIL(9, "Query skin care product fail");

        /**
         * Only compared with zero when acking: any value above zero marks the ack as failed.
         */
        public final int errorCode;
        public final String reason;
        Error(int errorCode, String reason) {
            this.errorCode = errorCode;
            this.reason = reason;
        }
    }

    /**
     * Send ack to the pending message, then check another pending message if existed.
     */
    public ListenableFuture<Void> onSendAck(Error error) {
        VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "onSendAck");

        final Pair<Type, BaseMessage> pair;

        // With nothing queued, nothing is sent and the future fails, for example when onSendAck is
        // called twice for one received message.
        if (pendingMessages.isEmpty()) {
            VideoConsultationUtility.VideoConsultationLogger.warn(TAG, "onSendAck mPendingMessagesQueue is empty");
            return Futures.immediateFailedFuture(new IllegalStateException("onSendAck mPendingMessagesQueue is empty"));
        } else {
            // Removes the message being answered so that dispatchNext moves on to the following
            // one.
            pair = pendingMessages.poll();
        }

        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "sendAck error: " + error.reason);

        // Ack status is 1 for any error above zero and 0 for NONE; e.g. LOOK_NOT_FOUND (2) gives
        // status 1 and, for a control ack, the apply_unsuccessful note.
        @SuppressWarnings("ConstantConditions")
        BaseMessage message = pair.second.createAck(error.errorCode > 0 ? 1 : 0);

        if (MessageHelper.Action.fromAck(message.action) == MessageHelper.Action.CONTROL) {
            uiControl.showNote(error.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
        }

        ListenableFuture<Void> future = sendMessage(message);

        // The next queued message is delivered right after the ack is handed to the dispatcher,
        // without waiting for the send's future.
        dispatchNext();

        return future;
    }

    private ListenableFuture<Void> sendMessage(BaseMessage message) {
        WireMessage wireMessage = toWireMessage(message);
        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "[send] " + wireMessage);
        return dispatcher.send(wireMessage);
    }

    private void onReceive(WireMessage message) {
        VideoConsultationUtility.VideoConsultationLogger.info(TAG, "[receiveMessage]" + message);

        final Type type = Type.fromValue(message.type);

        switch (type) {
            case NONE:
                Log.error(TAG, "unsupported type, message = " + message);
                break;
            default:
                // Decodes the JSON payload into the concrete class of the matched type, e.g. type
                // "try_sku" yields a TrySkuMessage.
                final BaseMessage actual = JsonCodec.GSON.fromJson(message.data, type.clazz);

                Pair<Type, BaseMessage> pair = new Pair<Type, BaseMessage>(type, actual);

                // Acks skip the queue and go straight to timeout handling; every other message
                // waits its turn.
                if (!MessageHelper.Action.isAck(actual.action)) {
                    // E.g. A arrives with the queue empty, so the size is 1 and A is delivered
                    // now; B arriving before A is answered makes the size 2 and only waits until
                    // onSendAck for A delivers it.
                    pendingMessages.offer(pair);

                    // if no active pending message, start dispatching
                    if (pendingMessages.size() == 1) {
                        dispatchReceived(pair);
                    }
                } else {
                    dispatchAck(pair);
                }

                break;
        }
    }

    /**
     * Returns a copy so listeners can add or remove themselves during onMessage or onAck without
     * disturbing the loop.
     */
    private Iterable<MessageListener<? extends BaseMessage>> listenersFor(Type type) {
        final Set<MessageListener<? extends BaseMessage>> list = messageListeners.get(type.clazz);
        if (CollectionUtils.isEmpty(list)) {
            VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "type list is empty, class name=" + type.clazz.getName());
            return Collections.emptyList();
        }
        return new HashSet<>(list);
    }

    /**
     * Delivers the new head without removing it; it stays queued until answered.
     */
    private void dispatchNext() {
        if (!pendingMessages.isEmpty()) {
            dispatchReceived(pendingMessages.peek());
        }
    }

    private static final String TAG = "MessageHelper";
    /**
     * Always called with the queue head, so the poll below removes exactly this message.
     */
    private void dispatchReceived(Pair<Type, BaseMessage> pair) {
        MessageHelper.Action action = MessageHelper.Action.fromValue(pair.second.action);

        // CONTROL requests are acted on only in teach mode; otherwise the head is discarded
        // unanswered and the call recurses, so a run of such messages is dropped at once.
        if (action == MessageHelper.Action.CONTROL && !uiControl.isInTeachMode()) {
            VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "dispatchOnMessageReceive, not in teach mode drop message:" + pair.second);

            // drop the message and dispatch next message
            pendingMessages.poll();
            dispatchNext();
            return;
        } else {
            VideoConsultationUtility.VideoConsultationLogger.debug(TAG, "dispatchOnMessageReceive message:" + pair.second);
        }

        // With no listener for the type nothing is delivered, yet the message stays at the head
        // and holds back later ones until onSendAck is called.
        for (MessageListener<? extends BaseMessage> listener : listenersFor(pair.first)) {
            // Only CONTROL carries this receivedNote; ENTER, LEAVE and NONE carry -2, so no note
            // is shown for them.
            if (action.receivedNote == R.string.applying_makeup___) {
                uiControl.showNote(R.string.applying_makeup___);
            }
            //noinspection unchecked
            ((MessageListener<BaseMessage>) listener).onMessage(pair.second);
        }
    }

    /**
     * Ack strings map back to their Action, e.g. "control_ack" gives CONTROL, which selects the
     * timer that send armed for that action.
     */
    private void dispatchAck(Pair<Type, BaseMessage> pair) {
        MessageHelper.Action action = MessageHelper.Action.fromAck(pair.second.action);
        for (MessageListener<? extends BaseMessage> listener : listenersFor(pair.first)) {
            // Cancellation happens inside the loop, so it needs at least one listener for the
            // type; the first listener removes the entry and later ones find none.
            Disposable pending = pendingTimeouts.get(action);
            if (pending != null) {
                // Disposing runs the timer's doOnDispose, which completes the pending send future
                // successfully.
                pending.dispose();
                pendingTimeouts.remove(action);

                // ENTER and LEAVE use other sending notes, so their note is just dismissed;
                // CONTROL instead reports applied or apply_unsuccessful from the ack's errorCode.
                if (action.sendingNote != R.string.sending___) {
                    uiControl.dismissNote();
                } else {
                    uiControl.showNote(pair.second.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
                }
            }
            //noinspection unchecked
            ((MessageListener<BaseMessage>) listener).onAck(pair.second);
        }
    }

    // creates BaseMessage
    public static BaseMessage newTrySkuMessage(Action action,
                                               String currentType,
                                               List<TrySkuMessage.SkuMakeup> makeups) {
        // Only the action's value string is stored, e.g. Action.CONTROL becomes "control"; the
        // message class alone later picks the wire type in toWireMessage.
        TrySkuMessage message = new TrySkuMessage();
        message.action = action.value;
        message.info = new TrySkuMessage.TrySkuInfo();
        message.info.currentType = currentType;
        message.info.makeups = makeups;

        return message;
    }

    public static BaseMessage newTryLookMessage(Action action,
                                                String guid) {
        TryLookMessage message = new TryLookMessage();
        message.action = action.value;
        message.guid = guid;

        return message;
    }

    public static BaseMessage newTrySkinCareMessage(Action action,
                                                    String prodId) {
        TrySkinCareMessage message = new TrySkinCareMessage();
        message.action = action.value;
        message.prodId = prodId;

        return message;
    }

    public static BaseMessage newTeachModeMessage(Action action,
                                                  String type,
                                                  String skuGuid) {
        TeachModeMessage msg = new TeachModeMessage();
        msg.action = action.value;
        msg.type = type;
        msg.skuGuid = skuGuid;

        return msg;
    }

    public enum Action {
        /**
         * Arguments are value, sending note and received note; the ack string is derived as value
         * plus "_ack", so CONTROL answers to "control_ack".
         */
        CONTROL("control", R.string.sending___, R.string.applying_makeup___),
        ENTER("enter", R.string.enabling_teaching_mode___, -2),
        LEAVE("leave", R.string.disabling_teaching_mode___, -2),
        /**
         * A sendingNote of -1 makes send show no note, and a receivedNote of -2 shows none on
         * receipt.
         */
        NONE("none", -1, -2);

        public final String value;
        public final String ack;
        public final int sendingNote;
        public final int receivedNote;
        Action(String value, int sendingNote, int waitingNote) {
            this.value = value;
            this.sendingNote = sendingNote;
            this.receivedNote = waitingNote;
            this.ack = value + "_ack";
        }

        /**
         * Unknown or null strings resolve to NONE, since equals with a non-matching or null
         * argument returns false.
         */
        public static Action fromValue(String value) {
            for (Action type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }

            return NONE;
        }

        public static Action fromAck(String value) {
            for (Action type : values()) {
                if (type.ack.equals(value)) {
                    return type;
                }
            }

            return NONE;
        }

        /**
         * Matches only the derived ack strings, so "none_ack" also counts as an ack and maps to
         * NONE in dispatchAck.
         */
        static boolean isAck(String value) {
            for (Action t : values()) {
                if (t.ack.equals(value)) {
                    return true;
                }
            }

            return false;
        }
    }

    public enum Type {
        TRY_LOOK ("try_look",       TryLookMessage.class),
        TRY_SKU  ("try_sku",        TrySkuMessage.class),
        TEACH_MODE("teach_mode",    TeachModeMessage.class),
        TRY_SKIN_CARE("try_skin_care", TrySkinCareMessage.class),
        NONE     (""         ,      BaseMessage.class);

        public final String value;
        /**
         * Used both to decode incoming payloads and as the key into messageListeners.
         */
        final Class<? extends BaseMessage> clazz;

        Type(String value, Class<? extends BaseMessage> clazz) {
            this.value = value;
            this.clazz = clazz;
        }

        /**
         * Compares class identity, so a subclass of a listed message class resolves to NONE.
         */
        static Type fromClass(Class<?> clazz) {
            for (Type type : values()) {
                if (type.clazz == clazz) {
                    return type;
                }
            }

            return NONE;
        }

        /**
         * Maps the wire type string; unrecognised strings give NONE, which onReceive logs and
         * discards.
         */
        static Type fromValue(String value) {
            for (Type t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }

            return NONE;
        }
    }

    /**
     * onMessage receives queued requests of the listener's class and onAck receives acks of that
     * class.
     */
    public interface MessageListener<T extends BaseMessage> {
        void onMessage(T message);
        void onAck(T message);
    }

    /**
     * Closes the dispatcher only; pending timers and queued messages are left as they are.
     */
    public void close() {
        dispatcher.close();
    }

    /**
     * Builds the wire form, taking the type from the message's exact class via Type.fromClass and
     * the data from its Gson JSON.
     */
    private static WireMessage toWireMessage(BaseMessage message) {
        final WireMessage wire = new WireMessage();
        wire.type = Type.fromClass(message.getClass()).value;
        wire.data = JsonCodec.GSON.toJson(message);
        return wire;
    }
}
