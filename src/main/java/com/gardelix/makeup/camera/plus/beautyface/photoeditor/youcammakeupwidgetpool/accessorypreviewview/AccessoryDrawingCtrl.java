/*
 * Keeps one controller per AccessoryType in a static map, each holding the placement being edited,
 * plus a second static map of saved placements per type. AccessoryView reads getActive and each
 * controller's copied placement to draw and hit-test, and feeds gestures back through moveBy and
 * scaleAndRotateBy. saveAdjustment stores a placement and restore drops unsaved edits. Changes
 * call redraw, which posts an invalidate to the view held weakly through setAccessoryView. Static
 * state is guarded by the class lock and each placement by its controller's lock; where both are
 * held, the class lock is taken first.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.pf.ymk.model.BeautyMode;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Placement (offset, scale, rotation) of each accessory drawn over the photo: the one being edited
 * in the {@link AccessoryView} and the one saved when the finger was lifted.
 */
public final class AccessoryDrawingCtrl {

    /** The accessories that can be placed; earrings have a left and a right one. */
    public enum AccessoryType {
        EYE_WEAR(BeautyMode.EYE_WEAR, 0.5f, 0.40f),
        HAIR_BAND(BeautyMode.HAIR_BAND, 0.5f, 0.22f),
        HAT(BeautyMode.HAT, 0.5f, 0.15f),
        NECKLACE(BeautyMode.NECKLACE, 0.5f, 0.80f),
        /**
         * Earrings share one BeautyMode and differ only in position. In an 800×1200 view,
         * LEFT_EARRING centres at (224, 696) and RIGHT_EARRING at (576, 696) before any offset.
         */
        LEFT_EARRING(BeautyMode.EARRINGS, 0.28f, 0.58f),
        RIGHT_EARRING(BeautyMode.EARRINGS, 0.72f, 0.58f);

        final BeautyMode beautyMode;
        /** Where the accessory sits by default, as fractions of the view's width and height. */
        final float defaultX;
        final float defaultY;

        AccessoryType(BeautyMode beautyMode, float defaultX, float defaultY) {
            this.beautyMode = beautyMode;
            this.defaultX = defaultX;
            this.defaultY = defaultY;
        }
    }

    private static final Map<AccessoryType, AccessoryDrawingCtrl> CTRLS = new EnumMap<>(AccessoryType.class);
    private static final Map<AccessoryType, BeautyAdjustment> SAVED = new EnumMap<>(AccessoryType.class);
    /**
     * Weak, so this static state does not keep a detached view alive; redraw does nothing while it
     * is empty.
     */
    private static Reference<AccessoryView> viewRef = new WeakReference<>(null);

    private final AccessoryType type;
    private BeautyAdjustment adjustment = new BeautyAdjustment();
    private boolean modified;

    private AccessoryDrawingCtrl(AccessoryType type) {
        this.type = type;
    }

    /** The accessory types of a beauty mode (two for earrings, none for other modes). */
    public static List<AccessoryType> getTypes(BeautyMode beautyMode) {
        List<AccessoryType> types = new ArrayList<>();
        // Follows declaration order, so for EARRINGS the list is LEFT_EARRING then RIGHT_EARRING.
        for (AccessoryType type : AccessoryType.values()) {
            if (type.beautyMode == beautyMode) {
                types.add(type);
            }
        }
        return types;
    }

    public static synchronized AccessoryDrawingCtrl getInstance(AccessoryType type) {
        AccessoryDrawingCtrl ctrl = CTRLS.get(type);
        // A controller is created on first request and starts from a copy of its type's saved
        // placement, if any, so edits never alter the saved one.
        if (ctrl == null) {
            ctrl = new AccessoryDrawingCtrl(type);
            BeautyAdjustment saved = SAVED.get(type);
            if (saved != null) {
                ctrl.adjustment = copy(saved);
            }
            CTRLS.put(type, ctrl);
        }
        return ctrl;
    }

    /** The controller of the mode's (first) accessory type. */
    public static AccessoryDrawingCtrl forMode(BeautyMode beautyMode) {
        List<AccessoryType> types = getTypes(beautyMode);
        if (types.isEmpty()) {
            throw new IllegalArgumentException("no accessory for " + beautyMode);
        }
        // For earrings this is LEFT_EARRING; a mode with no accessory type throws instead of
        // returning null.
        return getInstance(types.get(0));
    }

    /** The controllers in use, for the view to draw. */
    static synchronized List<AccessoryDrawingCtrl> getActive() {
        // A snapshot, so callers can iterate while other threads add controllers or clear the map.
        return Collections.unmodifiableList(new ArrayList<>(CTRLS.values()));
    }

    public static void setAccessoryView(AccessoryView view) {
        viewRef = new WeakReference<>(view);
        redraw();
    }

    /** Keeps the placement the user let go at (what a look saves and re-applies). */
    public static synchronized void saveAdjustment(AccessoryType type, BeautyAdjustment adjustment) {
        // Stored as a copy, so later changes to the caller's object do not move the saved
        // placement.
        SAVED.put(type, copy(adjustment));
    }

    /** Every accessory back to its default place. */
    public static synchronized void resetDrawing() {
        // Controllers stay active with fresh placements; only clearAll removes them.
        SAVED.clear();
        for (AccessoryDrawingCtrl ctrl : CTRLS.values()) {
            ctrl.adjustment = new BeautyAdjustment();
            ctrl.modified = false;
        }
        redraw();
    }

    public static void refreshDrawing() {
        redraw();
    }

    /** Forgets every accessory and placement (leaving the accessory panels). */
    public static synchronized void clearAll() {
        // After this, getInstance builds new controllers with fresh placements, and the view draws
        // nothing until one is requested.
        CTRLS.clear();
        SAVED.clear();
        redraw();
    }

    private static void redraw() {
        AccessoryView view = viewRef.get();
        if (view != null) {
            // postInvalidate may be called from any thread, so redraw works for every caller.
            view.postInvalidate();
        }
    }

    private static BeautyAdjustment copy(BeautyAdjustment source) {
        BeautyAdjustment copy = new BeautyAdjustment();
        // Only offset, scale and rotation are carried into the copy.
        copy.setOffset(source.getOffsetX(), source.getOffsetY());
        copy.setScale(source.getScale());
        copy.setRotation(source.getRotation());
        return copy;
    }

    public AccessoryType getType() {
        return type;
    }

    /** A copy of the placement being edited. */
    public synchronized BeautyAdjustment getAdjustment() {
        // A copy, so drawing and hit-testing cannot change the live placement.
        return copy(adjustment);
    }

    /** The saved placement, or the edited one when none is saved yet. */
    public BeautyAdjustment getDrawingSetting() {
        synchronized (AccessoryDrawingCtrl.class) {
            BeautyAdjustment saved = SAVED.get(type);
            // A saved placement takes precedence over unsaved edits.
            return copy(saved != null ? saved : adjustment);
        }
    }

    public synchronized boolean isModified() {
        return modified;
    }

    public synchronized void setModified(boolean modified) {
        this.modified = modified;
    }

    public void invalidate() {
        redraw();
    }

    /** Drops unsaved edits: back to the saved placement. */
    public void restore() {
        // Locks the class and then the instance; code that nests these locks the other way round
        // could deadlock against this method.
        synchronized (AccessoryDrawingCtrl.class) {
            BeautyAdjustment saved = SAVED.get(type);
            synchronized (this) {
                adjustment = saved != null ? copy(saved) : new BeautyAdjustment();
                modified = false;
            }
        }
        redraw();
    }

    synchronized void moveBy(float dx, float dy) {
        // Offsets are in view pixels; AccessoryView adds them to the type's default centre.
        adjustment.setOffset(adjustment.getOffsetX() + dx, adjustment.getOffsetY() + dy);
        modified = true;
    }

    synchronized void scaleAndRotateBy(float scaleFactor, float degrees) {
        // Scale is clamped to 0.2..5. At a scale of 4, a factor of 1.5 gives 6, which is held at
        // 5.
        adjustment.setScale(Math.max(0.2f, Math.min(5f, adjustment.getScale() * scaleFactor)));
        // Java's % keeps the sign, so rotation stays within (-360, 360): -30 turned by -350 gives
        // -380, which is stored as -20.
        adjustment.setRotation((adjustment.getRotation() + degrees) % 360f);
        modified = true;
    }
}
