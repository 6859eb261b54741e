/*
 * Custom View that takes a snapshot of AccessoryDrawingCtrl's active controllers on each draw. It
 * outlines each one as a square whose side is a quarter of the view's shorter side times its
 * scale, centred at the type's default point plus its offset and turned by its rotation. Touches
 * go through handleGesture before normal dispatch. A press picks the nearest accessory or hits the
 * selected one's delete corner; one-finger moves shift the accessory, and two-finger moves scale
 * and turn it, each step changing the controller's placement and redrawing. Pointer positions,
 * span and angle are kept in fields between events.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Draws the frame of each accessory placed over the photo (where, how large, how turned) and lets
 * the user move it with one finger, scale and turn it with two, or delete it with the corner
 * button. The placement lives in {@link AccessoryDrawingCtrl}.
 */
public class AccessoryView extends View {

    public interface OnDeleteClickListener {
        void onDeleteClick();

        boolean canDelete();
    }

    /** Gets every touch after the view has moved the accessory (see AccessoryPanel). */
    public interface TouchListener extends View.OnTouchListener {
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float deleteRadius;
    private Reference<View> imageViewerRef = new WeakReference<>(null);
    private OnDeleteClickListener deleteListener;
    private AccessoryDrawingCtrl selected;
    /**
     * Gesture baselines, updated on every handled event so each move applies only the change since
     * the previous one.
     */
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;

    public AccessoryView(Context context) {
        this(context, null);
    }

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.WHITE);
        deletePaint.setStrokeWidth(2f * density);
        // Drawn radius of the delete button, 12 dp; touches count within 1.5 times this.
        deleteRadius = 12f * density;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteListener = listener;
    }

    /** The photo view the accessories are placed over. */
    public void setImageViewer(View imageViewer) {
        imageViewerRef = new WeakReference<>(imageViewer);
    }

    /**
     * Drops the listener, selection and photo view so this view holds none of them once its screen
     * is gone, and removes any touch listener.
     */
    public void release() {
        deleteListener = null;
        selected = null;
        imageViewerRef.clear();
        setOnTouchListener(null);
    }

    private float baseSize() {
        // Frame side at scale 1; in an 800×1200 view this is 200 px.
        return Math.min(getWidth(), getHeight()) / 4f;
    }

    private float centerX(AccessoryDrawingCtrl ctrl, BeautyAdjustment adjustment) {
        return ctrl.getType().defaultX * getWidth() + adjustment.getOffsetX();
    }

    private float centerY(AccessoryDrawingCtrl ctrl, BeautyAdjustment adjustment) {
        return ctrl.getType().defaultY * getHeight() + adjustment.getOffsetY();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (AccessoryDrawingCtrl ctrl : AccessoryDrawingCtrl.getActive()) {
            BeautyAdjustment adjustment = ctrl.getAdjustment();
            // Half the frame side: scale 1.5 in that view gives a half-side of 150 px, a 300 px
            // square.
            float half = baseSize() * adjustment.getScale() / 2f;
            float cx = centerX(ctrl, adjustment);
            float cy = centerY(ctrl, adjustment);
            canvas.save();
            // Rotating the canvas about the centre turns both the frame and the delete button with
            // the accessory; restore undoes it for each accessory.
            canvas.rotate(adjustment.getRotation(), cx, cy);
            canvas.drawRect(cx - half, cy - half, cx + half, cy + half, framePaint);
            if (ctrl == selected) {
                // The delete button sits on the frame's top-right corner and is drawn only for the
                // selected accessory.
                float dx = cx + half;
                float dy = cy - half;
                canvas.drawCircle(dx, dy, deleteRadius, framePaint);
                float arm = deleteRadius / 2f;
                canvas.drawLine(dx - arm, dy - arm, dx + arm, dy + arm, deletePaint);
                canvas.drawLine(dx - arm, dy + arm, dx + arm, dy - arm, deletePaint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture is handled before normal dispatch, so a touch listener on this view sees
        // each event after the placement has moved. Returning true keeps the rest of the gesture
        // coming even when nothing was hit.
        handleGesture(event);
        super.dispatchTouchEvent(event);
        return true;
    }

    private void handleGesture(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press on the selected accessory's delete button calls the listener if it
                // allows deleting. It leaves the selection and last position unchanged.
                if (selected != null && isOnDeleteButton(selected, event.getX(), event.getY())) {
                    if (deleteListener != null && deleteListener.canDelete()) {
                        deleteListener.onDeleteClick();
                    }
                    return;
                }
                // A press away from every accessory selects none, so moves are ignored until the
                // next press.
                selected = findAt(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger changes nothing here.
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected == null) {
                    return;
                }
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    // A lastSpan of 0 means there is no baseline yet (after a finger lifted), so
                    // the first move only records span and angle, avoiding a divide by zero and a
                    // jump. Scale follows the span ratio: 100 px growing to 150 px multiplies it
                    // by 1.5. Crossing ±180 degrees gives a delta near ±360, which leaves the
                    // frame at the same visual angle.
                    if (lastSpan > 0) {
                        selected.scaleAndRotateBy(span / lastSpan, angle - lastAngle);
                    }
                    lastSpan = span;
                    lastAngle = angle;
                } else {
                    // One finger moves the accessory by pointer 0's distance since the last event.
                    selected.moveBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger's position becomes the new one-finger baseline: pointer 1
                // is used if pointer 0 lifts, otherwise pointer 0, so the drag continues without a
                // jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                // Forces the next multi-finger move to set a new baseline instead of scaling.
                lastSpan = 0;
                break;
            default:
                break;
        }
    }

    private AccessoryDrawingCtrl findAt(float x, float y) {
        AccessoryDrawingCtrl nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        List<AccessoryDrawingCtrl> ctrls = AccessoryDrawingCtrl.getActive();
        for (AccessoryDrawingCtrl ctrl : ctrls) {
            BeautyAdjustment adjustment = ctrl.getAdjustment();
            double distance = Math.hypot(x - centerX(ctrl, adjustment), y - centerY(ctrl, adjustment));
            // The reach is the full frame side, twice the half-side, so a touch up to 200 px from
            // the centre of an unscaled 200 px frame selects it. Among hits the nearest centre
            // wins; on a tie, the earlier controller in the snapshot wins.
            if (distance <= baseSize() * adjustment.getScale() && distance < nearestDistance) {
                nearest = ctrl;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private boolean isOnDeleteButton(AccessoryDrawingCtrl ctrl, float x, float y) {
        BeautyAdjustment adjustment = ctrl.getAdjustment();
        float half = baseSize() * adjustment.getScale() / 2f;
        double radians = Math.toRadians(adjustment.getRotation());
        float cx = centerX(ctrl, adjustment);
        float cy = centerY(ctrl, adjustment);
        // The unrotated top-right corner (half, -half) from the centre, rotated as Canvas.rotate
        // does with y pointing down. At 0 degrees it is (cx + half, cy - half); at 90 degrees it
        // is (cx + half, cy + half).
        float bx = cx + (float) (half * Math.cos(radians) + half * Math.sin(radians));
        float by = cy + (float) (half * Math.sin(radians) - half * Math.cos(radians));
        return Math.hypot(x - bx, y - by) <= deleteRadius * 1.5f;
    }

    private static float span(MotionEvent event) {
        // Distance between pointer 0 and pointer 1; any further fingers are ignored.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // Direction from pointer 0 to pointer 1, in degrees from -180 to 180.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
