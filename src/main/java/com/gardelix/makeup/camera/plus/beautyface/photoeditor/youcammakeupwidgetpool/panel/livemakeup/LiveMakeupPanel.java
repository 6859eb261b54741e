/*
 * Fragment base for the live camera's makeup panels. The camera attaches its controller with
 * attachCameraCtrl before subclasses apply effects through makeupCamera. It then drives the panel
 * through the hooks here (back, fling, rotation, reload, new intent, extras), which do nothing or
 * return neutral values unless a subclass overrides them. A static timestamp records the last user
 * pick across all panels, ApplyState tracks a running apply, and subscriptions added with
 * addDisposable are cleared in onDestroy. The static color helpers turn a ColorAdapter's selection
 * into copied ColorPrimitives, and ButtonController wraps the consultation button unit so callers
 * never see a null unit.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the live camera's makeup panels: a fragment bound to the camera controller that applies
 * its effects, with the hooks the camera calls (back, fling, reload, rotation, extras).
 */
public abstract class LiveMakeupPanel extends Fragment {

    /**
     * Static and volatile: shared by every panel and readable from any thread, and 0 until the
     * first pick.
     */
    private static volatile long lastItemTriggerTime;

    /** The camera controller the panel applies its effects through; set by attachCameraCtrl. */
    protected BaseCameraCtrl makeupCamera;

    /** Video consultation buttons and teaching-mode state of this panel. */
    protected final ButtonController buttonHolder = new ButtonController();

    /** Whether an apply of this panel is running; panel clicks wait for it. */
    public final ApplyState applyState = new ApplyState();

    /**
     * Starts not running and done. start and finish write the two flags one after the other, so a
     * reader on another thread can briefly see both false between the writes.
     */
    public static final class ApplyState {
        private volatile boolean running;
        private volatile boolean done = true;

        public void start() {
            done = false;
            running = true;
        }

        public void finish() {
            running = false;
            done = true;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isDone() {
            return done;
        }
    }

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Never null: setExtras replaces null with an empty Bundle.
     */
    private Bundle extras = new Bundle();
    /**
     * 0 until updateRotation receives a different value.
     */
    private int rotation;

    public abstract BeautyMode getBeautyMode();

    /** Records that the user picked an item (as opposed to a selection made by code). */
    public static void onItemTriggered() {
        // Wall-clock milliseconds, so anything compared with it must also come from
        // System.currentTimeMillis.
        lastItemTriggerTime = System.currentTimeMillis();
    }

    /** When the user last picked an item, in milliseconds since the epoch; 0 before the first. */
    public static long getLastItemTriggerTime() {
        return lastItemTriggerTime;
    }

    public void attachCameraCtrl(BaseCameraCtrl cameraCtrl) {
        this.makeupCamera = cameraCtrl;
    }

    public BaseCameraCtrl getCameraCtrl() {
        return makeupCamera;
    }

    public SkuPanel.SkuEventListener getSkuEventListener() {
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /** A busy session of the host activity, or one that does nothing when the host has none. */
    public BusySession createBusySession() {
        // getActivity is null while the fragment is detached; instanceof is false for null, so the
        // EMPTY session is returned then.
        Activity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            return ((BaseFragmentActivity) activity).acquireDefaultSession();
        }
        return BusySession.EMPTY;
    }

    /** Disposed when the panel is destroyed. */
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void onDestroy() {
        // clear disposes the held subscriptions but leaves the container usable, unlike dispose.
        disposables.clear();
        super.onDestroy();
    }

    /** Extras the camera hands over (deep-link selections and the like); kept across reloads. */
    public void setExtras(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public Bundle getExtras() {
        return extras;
    }

    public View getPanelView() {
        return getView();
    }

    /** A view of the panel's layout by id; null before the view is created. */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        View root = getView();
        // The cast is unchecked: a wrong T fails with ClassCastException where the caller assigns
        // the result.
        return root != null ? (T) root.findViewById(id) : null;
    }

    /**
     * Copies of the colours of the adapter's selected palette item (colours edited in the colour
     * picker, kept on the item, win over the palette's own); empty when nothing or the default
     * ("none") item is selected.
     */
    public static List<YMKPrimitiveData.ColorPrimitive> findColorPrimitives(SkuUnit skuUnit, BeautyMode beautyMode, ColorAdapter<?, ?> adapter) {
        // A null skuUnit, a null adapter or no selection all give the immutable empty list.
        if (skuUnit == null || adapter == null || !adapter.hasSelection()) {
            return Collections.emptyList();
        }
        // The default item of a ColorPickerAdapter counts as no colour.
        if (adapter instanceof ColorPickerAdapter && ((ColorPickerAdapter<?, ?>) adapter).isDefaultItemAt(adapter.getSelectedPosition())) {
            return Collections.emptyList();
        }
        final ColorAdapter.ColorItem item = adapter.getSelectedItem();
        if (item == null) {
            return Collections.emptyList();
        }
        // Item colours win when there are any; otherwise the palette's colours are used. For
        // example, an item with no colours of its own and a two-colour palette yields copies of
        // those two palette colours.
        final List<YMKPrimitiveData.ColorPrimitive> colors = item.getColors() == null || item.getColors().isEmpty()
                ? new ArrayList<YMKPrimitiveData.ColorPrimitive>(item.getPalette().getColors()) : item.getColors();
        final List<YMKPrimitiveData.ColorPrimitive> copies = new ArrayList<>();
        // Each colour is passed through new ColorPrimitive(color) rather than returned as is.
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            copies.add(new YMKPrimitiveData.ColorPrimitive(color));
        }
        return copies;
    }

    /** The first colour of the adapter's selected palette item, or null when there is none. */
    public static YMKPrimitiveData.ColorPrimitive findColorPrimitive(SkuUnit skuUnit, BeautyMode beautyMode, ColorAdapter<?, ?> adapter) {
        final List<YMKPrimitiveData.ColorPrimitive> colors = findColorPrimitives(skuUnit, beautyMode, adapter);
        // An empty list maps to null; otherwise only the first colour is returned, even for a
        // three-colour palette.
        return colors.isEmpty() ? null : colors.get(0);
    }

    /**
     * Written only through setPanelReady; starts false.
     */
    private boolean panelReady;

    /** The panel's lists are loaded and its selection can be applied. */
    protected void setPanelReady(boolean ready) {
        panelReady = ready;
    }

    /** Clears the panel's own selection; panels without one keep nothing to clear. */
    public void resetPanel() {
    }

    /** A view the panel adds next to the camera controls, or null. */
    public View getExtraView() {
        return null;
    }

    /** The tag of the extra view, or null. */
    public String getExtraTag() {
        return null;
    }

    /** Whether the feature can be used on this device. */
    public boolean isFeatureAvailable() {
        return true;
    }

    /** Whether the panel's views exist, so its lists can be refreshed. */
    public boolean isReady() {
        // Follows Fragment.getView, which is non-null from onCreateView until the view is
        // destroyed.
        return getView() != null;
    }

    /** Identifies the panel in messages to the other side of a consultation. */
    public String getPanelId() {
        // String.valueOf of the mode, so two panels of the same mode share an id, and a null mode
        // gives "null".
        return String.valueOf(getBeautyMode());
    }

    /** Returns true when the panel handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    /** Whether a back press leaves the camera rather than only closing this panel. */
    public boolean shouldExitOnBack() {
        return false;
    }

    public void onFling(FlingGestureListener.Direction direction) {
    }

    /** Redraws the panel from its current state. */
    public void refreshUi() {
    }

    /** Reloads the panel's data and then redraws it. */
    public void reload() {
        // The base panel has no data of its own, so reloading only redraws; panels with data
        // override this.
        refreshUi();
    }

    public void updateRotation(int rotation) {
        // Redraws only on a real change, so repeated equal values cost nothing.
        if (this.rotation != rotation) {
            this.rotation = rotation;
            refreshUi();
        }
    }

    public int getRotation() {
        return rotation;
    }

    /** Called once the panel's enter animation has finished. */
    protected void onEnterAnimationEnd() {
    }

    /** The camera activity received a new intent (a deep link, for example). */
    public void onNewIntent() {
    }

    /** Builds the panel's content again from the current effect. */
    public void refreshInitPanel() {
        // Goes through reload, so a panel that overrides reload also covers this hook.
        reload();
    }

    /** Which consultation button the panel shows. */
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * Teaching-mode state of the panel in a video consultation, read from the consultation
     * button unit (none outside a consultation).
     */
    public static class ButtonController {
        /**
         * Starts as the NO_OP unit, so every method below works before setButtonUnit is called.
         */
        private VideoConsultationPanelButtonUnit unit = VideoConsultationPanelButtonUnit.NO_OP;
        private boolean tutorial;
        private String selectedGuid = "";

        public void setButtonUnit(VideoConsultationPanelButtonUnit unit) {
            // Null maps back to NO_OP, which keeps unit non-null.
            this.unit = unit != null ? unit : VideoConsultationPanelButtonUnit.NO_OP;
        }

        public boolean isTeachingMode() {
            return unit.isTeachingMode();
        }

        /** This side drives the other: the host of a teaching session. */
        public boolean isControlling() {
            return unit.isTeachingModeHost();
        }

        /** In a meeting with a peer. */
        public boolean isConnected() {
            // Connected means the unit has meeting info.
            return unit.getMeetingInfo() != null;
        }

        /** The panel is showing a tutorial to follow; off unless set. */
        public boolean isTutorial() {
            return tutorial;
        }

        public void setTutorial(boolean tutorial) {
            this.tutorial = tutorial;
        }

        /** The item last chosen in this panel, sent along with control messages. */
        public void setSelectedGuid(String guid) {
            // Null becomes the empty string, so getSelectedGuid never returns null.
            this.selectedGuid = guid != null ? guid : "";
        }

        public String getSelectedGuid() {
            return selectedGuid;
        }

        public void showButton(VideoConsultationPanelButtonUnit.Type type, View.OnClickListener listener) {
            unit.showButton(type, listener);
        }

        public void show() {
            unit.show();
        }

        public void hide() {
            unit.hide();
        }
    }
}
