/*
 * Shows the video-consultation action buttons (look details, add to cart) and a teaching-mode
 * switch on top of a live makeup panel. The static factory returns a working unit only when the
 * button type is not NONE and teaching mode is enabled. In every other case it returns the shared
 * NO_OP, whose methods do nothing and report false or null. The active unit reads meeting info and
 * the teaching-mode flags from the hosting activity's intent, so that intent is the state shared
 * with the rest of the screen. Teaching-mode requests go out through the MessageSender, and the
 * mode changes only when the matching acknowledgement arrives. Callers must call release to
 * unregister the listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageSender;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TeachModeMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.checks.Checks;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;

import w.dialogs.AlertDialog;

public abstract class VideoConsultationPanelButtonUnit {
    /**
     * NONE makes create return NO_OP; NO_BUTTON and NONE have no case in showButton's switch.
     */
    public enum Type {
        LOOK_DETAILS, ADD_TO_CART, NO_BUTTON, NONE
    }

    public abstract void showButton(Type type, View.OnClickListener clickListener);
    public abstract void setLookDetailsVisibility(String panelId);
    public abstract void setTryOnVisibility(String panelId);
    public abstract void setAddToCartVisibility(String panelId);
    public abstract void show();
    public abstract void hide();
    public abstract boolean isHostMeeting();
    public abstract void release();
    public abstract MeetingInfo getMeetingInfo();
    /**
     * Both conditions must hold: for example (LOOK_DETAILS, false) and (NONE, true) both give
     * NO_OP. Building an ActiveButtonUnit also registers a listener on the sender, which stays
     * registered until release.
     */
    public static VideoConsultationPanelButtonUnit create(Type type, boolean isTeachingModeEnabled, LiveMakeupPanel panel, final MessageSender messageHelper) {
        return type != Type.NONE && isTeachingModeEnabled ? new ActiveButtonUnit(panel, messageHelper) : NO_OP;
    }

    public abstract void showTeachModeIndicator();

    public abstract boolean isTeachingModeHost();
    public abstract boolean isTeachingModeGuest();
    public abstract boolean isTeachingMode();

    /**
     * Looks up its views once at construction, so the panel's view must already exist when create
     * is called.
     */
    private static class ActiveButtonUnit extends VideoConsultationPanelButtonUnit {
        private final LiveMakeupPanel panel;
        private final ActivityUtils.PermissionResult accessChecker;
        private final Activity activity;
        private final MeetingInfo meetingInfo;
        private final View buttonArea;
        private final View lookDetailsButton;
        private final View addToCartButton;
        private final View teachingModeArea;
        private final View teachingModeSwitch;
        private final View teachingModeIndicator;
        private final CameraButtonsHelper buttonGroup;
        /**
         * Button chosen by showButton; the three visibility setters act only on it and do nothing
         * while it is null.
         */
        private View selectedButton;
        private final ClickDebouncer clickHandler;
        private final MessageSender messageHelper;

        /**
         * Bounce animation of the teaching-mode indicator; null until startIndicatorAnimation
         * first runs.
         */
        private ObjectAnimator teachIndicatorAnimator;

        private ActiveButtonUnit(final LiveMakeupPanel panel, final MessageSender messageHelper) {
            this.panel = panel;
            // Fails at construction if the panel has no activity, since the intent, dialogs and
            // permission checks all go through it.
            activity = Checks.checkNotNull(this.panel.getActivity());
            // Reuses the activity's debouncer when there is one, so clicks here share it with the
            // rest of that activity; otherwise a private debouncer is created.
            clickHandler = activity instanceof BaseFragmentActivity ? ((BaseFragmentActivity) activity).getClickDebouncer() : new ClickDebouncer();
            accessChecker = PermissionChecker.forActivity(activity);
            this.messageHelper = messageHelper;
            // The listener field's initializer has already run by this point, so it is non-null
            // here; release removes it again.
            this.messageHelper.addListener(TeachModeMessage.class, messageListener);
            // May be null when the intent has no MEETING_INFO extra; isHostMeeting and
            // isRestrictedMeeting then both return false.
            meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
            buttonArea = Checks.checkNotNull(panel.getView()).findViewById(R.id.unit_video_consultation_panel_button);
            lookDetailsButton = buttonArea.findViewById(R.id.look_details_button);
            addToCartButton = buttonArea.findViewById(R.id.add_to_cart_button);
            teachingModeArea = buttonArea.findViewById(R.id.teaching_mode_area);
            teachingModeSwitch = buttonArea.findViewById(R.id.teaching_mode_switch_button);
            teachingModeIndicator = buttonArea.findViewById(R.id.indicator_teach_mode);
            // Group of the three controls; showButton calls reset on it before choosing what to
            // show.
            buttonGroup = CameraButtonsHelper.of(lookDetailsButton, addToCartButton, teachingModeArea);
        }

        @Override
        public void showTeachModeIndicator() {
            // Runs at most once per flag: the extra is removed before animating, so later calls do
            // nothing until something sets it again. It needs a host meeting and a button area
            // that is actually shown.
            if (isHostMeeting() && buttonArea.isShown() && activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false)) {
                activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");
                teachingModeIndicator.setVisibility(View.VISIBLE);
                startIndicatorAnimation();
            }
        }

        @Override
        public void setLookDetailsVisibility(String panelId) {
            // Shows the selected button only when the shared items hold look details for this
            // panel id; otherwise it uses GONE, so the button takes no layout space.
            setSelectedButtonVisible(VideoConsultationUtility.getSharedItems().findLookDetails(panelId)!=null);
        }

        @Override
        public void setAddToCartVisibility(String panelId) {
            setSelectedButtonVisible(VideoConsultationUtility.getSharedItems().findCartItem(panelId)!=null);
        }

        @Override
        public void setTryOnVisibility(String lookId) {
            // Takes a look id rather than a panel id, matched against the shared try-on items.
            setSelectedButtonVisible(VideoConsultationUtility.getSharedItems().findTryOnItem(lookId)!=null);
        }
        private void setSelectedButtonVisible(boolean isVisible){
            if(selectedButton!=null){
                selectedButton.setVisibility( isVisible ? View.VISIBLE : View.GONE );
            }
        }

        @Override
        public void showButton(Type type, View.OnClickListener listener) {
            buttonGroup.reset();
            switch (type) {
                case LOOK_DETAILS:
                    selectedButton = lookDetailsButton;
                    break;
                case ADD_TO_CART:
                    // A host whose meeting type is not 2 gets no add-to-cart selection here; that
                    // host gets the teaching-mode switch below instead.
                    if (isHostMeeting() && !isRestrictedMeeting()) break;
                    selectedButton = addToCartButton;
                    break;
            }

            // Same condition as the cart check. The switch's activated state is re-synced from the
            // intent flag on every showButton call.
            if (isHostMeeting() && !isRestrictedMeeting()) {
                teachingModeArea.setVisibility(View.VISIBLE);
                teachingModeSwitch.setOnClickListener(clickHandler.wrap(new TeachingModeClickListener()));
                setTeachingModeActivated(isTeachingMode());
            }

            // Nothing is wired or made visible unless both a selected button and a listener are
            // present.
            if (selectedButton != null && listener != null) {
                selectedButton.setOnClickListener(clickHandler.wrap(listener));
                selectedButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void show() {
            buttonArea.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the area's layout space and makes isShown return false, so
            // showTeachModeIndicator does nothing while the area is hidden.
            buttonArea.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean isHostMeeting() {
            MeetingInfo meetingInfo = getMeetingInfo();
            return meetingInfo != null && meetingInfo.hostMeeting;
        }

        @Override
        public void release() {
            // Without this the sender keeps this unit reachable through the registered listener
            // and keeps delivering acks to it.
            messageHelper.removeListener(TeachModeMessage.class, messageListener);
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return meetingInfo;
        }

        public boolean isRestrictedMeeting() {
            // Meeting type 2 changes which controls a host gets in showButton.
            return meetingInfo != null && meetingInfo.meetingType == 2;
        }

        @Override
        public boolean isTeachingModeHost() {
            return isTeachingMode() && isHostMeeting();
        }

        @Override
        public boolean isTeachingModeGuest() {
            return isTeachingMode() && !isHostMeeting();
        }

        @Override
        public boolean isTeachingMode() {
            // Read fresh from the intent on every call, so it reflects enterTeachingMode and
            // leaveTeachingMode at once.
            return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        private void setTeachingModeActivated(boolean isActivated) {
            // The click listener picks the enter or leave dialog from the clicked switch's
            // activated state.
            teachingModeArea.setActivated(isActivated);
        }

        private void enterTeachingMode() {
            activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingModeActivated(true);
        }

        private void leaveTeachingMode() {
            activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingModeActivated(false);
        }

        private void cancelIndicatorAnimation() {
            // Does nothing before the first animation has been created.
            if (teachIndicatorAnimator != null) {
                teachIndicatorAnimator.cancel();
                teachIndicatorAnimator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {
            float from = teachingModeIndicator.getTranslationY();
            // Moves down by the t2dp dimension and back. With REVERSE and 6 repeats it plays 7
            // passes of 500 ms, about 3.5 s, and the odd pass count ends at the lower position.
            float to = from + ResourceUtils.getDimension(R.dimen.t2dp);
            teachIndicatorAnimator = ObjectAnimator.ofFloat(teachingModeIndicator, View.TRANSLATION_Y, from, to);
            teachIndicatorAnimator.setRepeatCount(6);
            teachIndicatorAnimator.setRepeatMode(ValueAnimator.REVERSE);
            teachIndicatorAnimator.setDuration(500);
            teachIndicatorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hides the indicator once the bounce finishes, then cancels the animation and
                    // drops its listeners.
                    teachingModeIndicator.setVisibility(View.GONE);
                    cancelIndicatorAnimation();
                }
            });
            teachIndicatorAnimator.start();
        }

        private final MessageHelper.MessageListener<TeachModeMessage> messageListener = new MessageHelper.MessageListener<TeachModeMessage>() {
            @Override
            public void onMessage(final TeachModeMessage message) {
                handleMessage((TeachModeMessage) message);
            }

            @Override
            public void onAck(final TeachModeMessage message) {
                handleAck((TeachModeMessage) message);
            }

            private void handleMessage(final TeachModeMessage message) {
            }

            private void handleAck(final TeachModeMessage message) {
                // An ENTER ack sets the intent flag and activates the switch, and a LEAVE ack
                // clears both; any other action leaves the state as it is. The switch is
                // re-enabled in every case, undoing the disable in sendTeachingAction.
                if (MessageHelper.Action.ENTER.ack.equals(message.action)) {
                    enterTeachingMode();
                } else if (MessageHelper.Action.LEAVE.ack.equals(message.action)) {
                    leaveTeachingMode();
                }
                teachingModeSwitch.setEnabled(true);
            }
        };

        private class TeachingModeClickListener implements View.OnClickListener {
            @Override
            public void onClick(final View v) {
                // Goes on only when the permission check passes and the call session is either
                // absent or not yet ended.
                if (accessChecker.pass() && !isSessionActive()) {
                    // An inactive switch offers the enter dialog, and an active one offers the
                    // leave dialog.
                    boolean goEnableTeachingMode = !v.isActivated();
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity).withDefaultStyle();
                    if (goEnableTeachingMode) {
                        dialogBuilder.setNegativeButton(R.string.common_Cancel, TeachingModeClickListener::dismissEnterDialog).setPositiveButton(R.string.teaching_mode_enter, TeachingModeClickListener.this::confirmEnter).setMessage(R.string.teaching_mode_dialog_enter);
                    } else {
                        dialogBuilder.setNegativeButton(R.string.common_Cancel, TeachingModeClickListener::dismissLeaveDialog).setPositiveButton(R.string.leave_app_hint, TeachingModeClickListener.this::confirmLeave).setMessage(R.string.teaching_mode_dialog_exit);
                    }
                    dialogBuilder.create().show();
                }
            }

            /**
             * Cancel only dismisses the dialog: nothing is sent and the switch keeps its state.
             */
            private static void dismissEnterDialog(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }

            @SuppressWarnings("unused")
            private void confirmEnter(final DialogInterface dialog, final int which) {
                // The mode does not change here; it changes only when handleAck receives the ENTER
                // ack.
                sendTeachingAction(MessageHelper.Action.ENTER);
            }

            private static void dismissLeaveDialog(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }

            @SuppressWarnings("unused")
            private void confirmLeave(final DialogInterface dialog, final int which) {
                sendTeachingAction(MessageHelper.Action.LEAVE);
            }

            private boolean isSessionActive() {
                final VideoConsultBaseUI callSession = messageHelper.getCallSession();
                return callSession != null && callSession.isCallEnded();
            }

            private void sendTeachingAction(final MessageHelper.Action action) {
                // The switch stays disabled until an ack or a send failure re-enables it, so a
                // second request cannot go out while one is pending.
                teachingModeSwitch.setEnabled(false);
                final String panelId = panel.getPanelId();
                // Panels that are not CameraBasePanel send an empty look id.
                final String lookId = panel instanceof CameraBasePanel ? ((CameraBasePanel) panel).getLookId() : "";
                FutureUtils.addCallback(messageHelper.send(MessageHelper.newTeachModeMessage(action, panelId, lookId)), new FutureCallback2<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        // A failed send brings no ack, so the switch is re-enabled here with its
                        // activated state unchanged.
                        teachingModeSwitch.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Shared do-nothing unit returned by create; its queries report false or null, so callers can
     * use it without null checks.
     */
    public static final VideoConsultationPanelButtonUnit NO_OP = new VideoConsultationPanelButtonUnit() {
        @Override
        public void showButton(Type type, View.OnClickListener clickListener) {

        }

        @Override
        public void setLookDetailsVisibility(String panelId) {

        }

        @Override
        public void setTryOnVisibility(String panelId) {

        }

        @Override
        public void setAddToCartVisibility(String panelId) {

        }

        @Override
        public void show() {

        }

        @Override
        public void hide() {

        }

        @Override
        public boolean isHostMeeting() {
            return false;
        }

        @Override
        public void release() {

        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return null;
        }

        public void showTeachModeIndicator() {

        }

        @Override
        public boolean isTeachingModeHost() {
            return false;
        }

        @Override
        public boolean isTeachingModeGuest() {
            return false;
        }

        @Override
        public boolean isTeachingMode() {
            return false;
        }
    };
}
