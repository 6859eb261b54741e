/*
 * Turns raw MotionEvents into coordinate callbacks for listener lists of down, drag, end, up and
 * move. onTouch routes each masked action to a handler that follows one active pointer by id,
 * stores its latest position in downX/downY (lastX/lastY for hover and mouse release) and drops
 * events whose position has not changed. When onTouch gets flag true, down, move and up events are
 * copied into a pending queue instead of being announced; flushPending later replays them with
 * flag false or just recycles them, then clears the queue. Hover events are always reported at
 * once, and the listener lists are guarded by the instance lock.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

public class TouchEventDispatcher implements TouchEventHandler
{
    private static class InstanceHolder
    {
        /**
         * Built on the first getInstance call through the holder class, which the JVM initializes
         * once.
         */
        private static final TouchEventDispatcher INSTANCE = new TouchEventDispatcher();
    }

    public static TouchEventDispatcher getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Generated once when the class loads, apart from the singleton instance.
     */
    public static UUID instanceId = UUID.randomUUID();
    private View view = null;

    /**
     * lastX/lastY hold the last reported hover or mouse-release position; onHover compares against
     * them to skip repeats.
     */
    private float lastX;
    private float lastY;
    /**
     * downX/downY hold the latest down, drag or end position of the active pointer; onMove
     * compares against them to skip repeats.
     */
    private float downX;
    private float downY;
    /**
     * Id of the pointer being followed; up events for any other pointer are ignored, and move and
     * hover events that lack this pointer are ignored.
     */
    private int activePointerId = 0;


    private ArrayList<TouchDownListener> touchDownListeners = null;
    private ArrayList<TouchDragListener> touchDragListeners = null;

    private ArrayList<TouchUpListener> touchUpListeners = null;
    private ArrayList<TouchMoveListener> touchMoveListeners = null;
    private ArrayList<TouchEndListener> touchEndListeners = null;


    /**
     * Copies of events deferred while onTouch runs with flag true; null until the first deferral
     * and again after each flushPending.
     */
    private LinkedList<MotionEvent> pendingEvents = null;

    private TouchEventDispatcher()
    {
        touchDownListeners = new ArrayList<>();
        touchDragListeners = new ArrayList<>();

        touchEndListeners = new ArrayList<>();
        touchUpListeners = new ArrayList<>();
        touchMoveListeners = new ArrayList<>();

    }

    // the following methods maintain the listener lists (observer pattern)
    public void addTouchDownListener(TouchDownListener listener)
    {
        synchronized (this)
        {
            // The contains check keeps each listener registered at most once, so a repeated add
            // does not double its callbacks.
            if (!touchDownListeners.contains(listener))
            {
                touchDownListeners.add(listener);
            }
        }
    }

    public void removeTouchDownListener(TouchDownListener listener)
    {
        synchronized (this)
        {
            if (touchDownListeners.contains(listener))
            {
                touchDownListeners.remove(listener);

            }
        }
    }

    public void addTouchEndListener(TouchEndListener listener)
    {
        synchronized (this)
        {
            if (!touchEndListeners.contains(listener))
            {
                touchEndListeners.add(listener);
            }
        }
    }

    public void removeTouchEndListener(TouchEndListener listener)
    {
        synchronized (this)
        {
            if (touchEndListeners.contains(listener))
            {
                touchEndListeners.remove(listener);
            }
        }
    }

    public void addTouchDragListener(TouchDragListener listener)
    {
        synchronized (this)
        {
            if (!touchDragListeners.contains(listener))
            {
                touchDragListeners.add(listener);
            }
        }
    }

    public void removeTouchDragListener(TouchDragListener listener)
    {
        synchronized (this)
        {
            if (touchDragListeners.contains(listener))
            {
                touchDragListeners.remove(listener);
            }
        }
    }

    public interface TouchDownListener
    {
        void onTouchDown(float x, float y);
    }

    public interface TouchEndListener
    {
        void onTouchEnd(float x, float y);
    }

    public interface TouchDragListener
    {
        void onTouchDrag(float x, float y);
    }

    public interface TouchUpListener
    {
        void onTouchUp(float x, float y);
    }

    public interface TouchMoveListener
    {
        void onTouchMove(float x, float y);
    }

    private void notifyTouchDown(float x, float y)
    {
        // Callbacks run under the instance lock; a listener that registers or unregisters from
        // inside its callback would change the list being iterated, which makes the ArrayList
        // iterator throw.
        synchronized (this)
        {
            for (TouchDownListener listener : touchDownListeners)
            {
                listener.onTouchDown(x, y);
            }
        }
    }

    private void notifyTouchUp(float x, float y)
    {
        synchronized (this)
        {
            for (TouchUpListener listener : touchUpListeners)
            {
                listener.onTouchUp(x, y);
            }
        }
    }

    private void notifyTouchMove(float x, float y)
    {
        synchronized (this)
        {
            for (TouchMoveListener listener : touchMoveListeners)
            {
                listener.onTouchMove(x, y);
            }
        }
    }

    private void notifyTouchDrag(float x, float y)
    {
        synchronized (this)
        {
            for (TouchDragListener listener : touchDragListeners)
            {
                listener.onTouchDrag(x, y);
            }
        }
    }

    private void notifyTouchEnd(float x, float y)
    {
        synchronized (this)
        {
            for (TouchEndListener listener : touchEndListeners)
            {
                listener.onTouchEnd(x, y);
            }
        }
    }

    private void onFirstDown(MotionEvent event, Boolean savePending)
    {
        int actionIndex = event.getActionIndex();
        // A first down always makes the pressed pointer the active one.
        activePointerId = event.getPointerId(actionIndex);

        if (event.getPointerCount() > actionIndex)
        {
            downX = event.getX(actionIndex);
            downY = event.getY(actionIndex);

            if (savePending)
            {
                if (pendingEvents == null)
                {
                    pendingEvents = new LinkedList<>();
                }
                // MotionEvent.obtain makes a copy because the passed event may be reused by the
                // system after the call returns; flushPending recycles these copies.
                pendingEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyTouchDown(downX, downY);
            }
        }
    }

    private void onPointerDown(MotionEvent event, Boolean savePending)
    {
        // Only a secondary down at index 0 takes over tracking; a down at any other index leaves
        // the active pointer and position as they were.
        if (event.getActionIndex() != 0)
        {
            return;
        }

        int actionIndex = event.getActionIndex();
        activePointerId = event.getPointerId(actionIndex);

        if (event.getPointerCount() > actionIndex)
        {
            downX = event.getX(actionIndex);
            downY = event.getY(actionIndex);

            if (savePending)
            {
                if (pendingEvents == null)
                {
                    pendingEvents = new LinkedList<>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyTouchDown(downX, downY);
            }
        }
    }

    private void onHover(MotionEvent event)
    {
        // The index of the tracked pointer in this event; -1 when that pointer is absent from it.
        int pointerIndex = event.findPointerIndex(activePointerId);
        // findPointerIndex gives -1 when the active pointer is not in this event, and then nothing
        // is reported.
        if (pointerIndex == -1)
        {
            return;
        }

        if (event.getPointerCount() > pointerIndex)
        {
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            // Example: hovers at (10,20) and then (10,20) notify up listeners once. onUp also
            // writes lastX/lastY for a mouse, so a hover at the release point is not reported
            // again.
            if (x == lastX && y == lastY)
            {
                return;
            }
            lastX = x;
            lastY = y;
            notifyTouchUp(lastX, lastY);
        }
    }

    private void onHoverExit(MotionEvent event)
    {
        // Unlike onHover, the exit position goes to move listeners with no duplicate check.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex == -1)
        {
            return;
        }

        if (event.getPointerCount() > pointerIndex)
        {
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);
            notifyTouchMove(lastX, lastY);
        }
    }

    private void onMove(MotionEvent event, Boolean savePending)
    {
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex == -1)
        {
            return;
        }
        if (event.getPointerCount() > pointerIndex)
        {
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);

            // A move that stays where the pointer last was is dropped. Example: down at (5,5),
            // then a move to (5,5) gives nothing, and a move to (6,5) gives a drag at (6,5) and
            // makes (6,5) the new reference.
            if (x == downX && y == downY)
            {
                return;
            }

            downX = x;
            downY = y;

            if (savePending)
            {
                if (pendingEvents == null)
                {
                    pendingEvents = new LinkedList<>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyTouchDrag(downX, downY);
            }
        }
    }

    private void onUp(MotionEvent event, Boolean savePending)
    {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        // Applies both to the last pointer lifting and to a secondary pointer lifting; the action
        // index picks the pointer that went up.
        if (pointerId != activePointerId)
        {
            return;
        }
        if (event.getPointerCount() > actionIndex)
        {
            downX = event.getX(actionIndex);
            downY = event.getY(actionIndex);
            if (savePending)
            {
                if (pendingEvents == null)
                {
                    pendingEvents = new LinkedList<>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyTouchEnd(downX,downY);
            }
            // For a mouse the release point also goes to up listeners and into lastX/lastY, and
            // this happens at once even when the end event itself was queued.
            if (event.getToolType(actionIndex) == MotionEvent.TOOL_TYPE_MOUSE)
            {
                lastX = downX;
                lastY = downY;
                notifyTouchUp(lastX, lastY);
            }
        }
    }

    @Override
    public void onTouch(MotionEvent event, Boolean flag)
    {
        // Masked actions not listed here are dropped. The two hover cases ignore the flag, so they
        // are never queued.
        switch (event.getActionMasked())
        {
            case 0x00:
                onFirstDown(event, flag);
                break;
            case 0x05:
                onPointerDown(event, flag);
                break;
            case 0x07:
            case 0x09:
                onHover(event);
                break;
            case 0x0a:
                onHoverExit(event);
                break;
            case 0x02:
                onMove(event, flag);
                break;
            case 0x06:
            case 0x01:
                onUp(event, flag);
                break;
        }
    }

    @Override
    public void setView(View v)
    {
        view = v;
    }

    @Override
    public void flushPending(Boolean invokesPendingEvents)
    {
        // Queued copies run in order: with true, each goes back through onTouch with flag false,
        // so it notifies listeners and adds nothing to the queue being walked, and then it is
        // recycled; with false, each is only recycled. The queue is nulled either way, so a second
        // flush does nothing.
        if (pendingEvents != null && pendingEvents.size() > 0)
        {
            for (int i = 0; i < pendingEvents.size(); i++)
            {
                if (invokesPendingEvents)
                {
                    onTouch(pendingEvents.get(i), false);
                }
                pendingEvents.get(i).recycle();
            }
        }
        pendingEvents = null;
    }
}
