/*
 * Turns raw touch events into drag, fling and pinch-zoom callbacks on a ZoomGestureListener. Each
 * event goes first through a ScaleGestureDetector, which reports finite scale factors as onZoom.
 * It then goes through a state machine that follows one active pointer, starts a drag once
 * movement from the down point reaches the touch slop, and feeds a VelocityTracker during the
 * drag. On ACTION_UP after a drag, the tracked velocity decides whether a fling fires. The owner
 * must pass its view's touch events to onTouchEvent in order, since position, drag flag and
 * tracker carry across the events of one gesture.
 */
package com.albeno.sdk.widget.zoomview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

class ZoomTouchHandler
{
    // Zoom/Scale management.
    private final ScaleGestureDetector scaleDetector;

    // Drag management.
    private float lastX;
    private float lastY;
    private boolean dragging;
    /**
     * Created on each ACTION_DOWN, then recycled and set to null on ACTION_UP or ACTION_CANCEL, so
     * it is null between gestures.
     */
    private VelocityTracker velocityTracker;

    // Fling management.
    private final float minFlingVelocity;
    /**
     * Distance in pixels the pointer must move from its last recorded position before a drag
     * starts; both thresholds come from ViewConfiguration already scaled for the screen density.
     */
    private final float touchSlop;

    // Pointers tracking.
    private int activePointerId = -1;
    /**
     * activePointerId holds the id of the pointer driving drags, or -1 when there is none;
     * activePointerIndex is recomputed from it at the end of every handled event.
     */
    private int activePointerIndex = 0;

    // Users callbacks.
    ZoomGestureListener listener;

    ZoomTouchHandler(Context context, ZoomGestureListener defaultListener)
    {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.touchSlop = configuration.getScaledTouchSlop();
        this.listener = defaultListener;

        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener()
        {
            public boolean onScale(ScaleGestureDetector detector)
            {
                boolean handled = false;
                float scale = detector.getScaleFactor();
                // A NaN or infinite factor is not reported and returns false, which makes the
                // detector keep accumulating span until a later event is handled.
                if (!Float.isNaN(scale) && !Float.isInfinite(scale))
                {
                    listener.onZoom(scale, detector.getFocusX(), detector.getFocusY());
                    handled = true;
                }
                return handled;
            }

            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                // Let ScaleGestureDetector inspect all events
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector)
            {
                // Do nothing
            }
        });
    }

    /**
     * Reads the active pointer's x; if the stored index does not fit this event (for example -1
     * from findPointerIndex) and the read throws, it falls back to the first pointer's x.
     */
    private float getActiveX(MotionEvent ev)
    {
        float value;
        try
        {
            value = ev.getX(activePointerIndex);
        }
        catch (Exception e)
        {
            value = ev.getX();
        }
        return value;
    }

    private float getActiveY(MotionEvent ev)
    {
        float value;
        try
        {
            value = ev.getY(activePointerIndex);
        }
        catch (Exception e)
        {
            // Pointer index can be invalid
            value = ev.getY();
        }
        return value;
    }

    public boolean isScaling()
    {
        return scaleDetector.isInProgress();
    }

    public boolean isDragging()
    {
        return dragging;
    }

    /**
     * Returns true in every case, because handleTouch always does and the catch path keeps the
     * initial true; an IllegalArgumentException leaves the gesture state as it was when thrown.
     */
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean handled = true;
        try
        {
            scaleDetector.onTouchEvent(ev);
            handled = handleTouch(ev);
        }
        catch (IllegalArgumentException e)
        {
            // Ignored; the event still counts as handled
        }
        return handled;
    }
    
    private boolean handleTouch(MotionEvent ev)
    {
        // Masking strips the pointer-index bits, so ACTION_POINTER_UP matches whichever pointer
        // lifted.
        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                activePointerId = ev.getPointerId(0); // Save the ID of this pointer (in case of dragging)
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker)
                {
                    velocityTracker.addMovement(ev);
                }
                // The down position is the origin the slop check measures against.
                this.lastX = this.getActiveX(ev);
                this.lastY = this.getActiveY(ev);
                this.dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Dragging occurs if the distance between the previous and current position >= touchSlop
                final float x = this.getActiveX(ev);
                final float y = this.getActiveY(ev);
                final float dx = x - this.lastX;
                final float dy = y - this.lastY;
                if (!this.dragging)
                {
                    // lastX/lastY stay at the down point until dragging starts, so the distance
                    // accumulates: with a slop of 8, a move 5 px right stays below it, and a later
                    // move to 9 px right starts the drag and reports onDrag(9, 0).
                    this.dragging = Math.sqrt((dx * dx) + (dy * dy)) >= this.touchSlop;
                }

                if (this.dragging)
                {
                    listener.onDrag(dx, dy);
                    this.lastX = x;
                    this.lastY = y;

                    // Only drag moves are fed to the tracker, so motion inside the slop does not
                    // count toward fling velocity.
                    if (null != velocityTracker)
                    {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                this.activePointerId = -1;
                if (null != this.velocityTracker)
                {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                this.activePointerId = -1;
                if (this.dragging)
                {
                    if (null != velocityTracker)
                    {
                        lastX = this.getActiveX(ev);
                        lastY = this.getActiveY(ev);

                        this.velocityTracker.addMovement(ev);
                        // Units of 1000 give velocities in pixels per second, the unit
                        // minFlingVelocity uses.
                        this.velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity();
                        final float vY = velocityTracker.getYVelocity();

                        // If the velocity is greater than minFlingVelocity, perform a fling
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)
                        {
                            // Velocities are negated before reporting: a tracked vX of -1200 and
                            // vY of 300 becomes onFling(x, y, 1200, -300) once either magnitude
                            // reaches the minimum.
                            listener.onFling(this.lastX, this.lastY, -vX, -vY);
                        }
                    }
                }
                // Recycled whether or not a fling fired, so the next gesture starts with a fresh
                // tracker.
                if (null != velocityTracker)
                {
                    this.velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                final int pointerIndex = PointerCompat.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == this.activePointerId)
                {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.activePointerId = ev.getPointerId(newPointerIndex);
                    this.lastX = ev.getX(newPointerIndex);
                    this.lastY = ev.getY(newPointerIndex);
                }
                break;
            }
        }

        // Passes the active pointer id, or 0, to findPointerIndex to map it to this event's index;
        // the result is -1 if that id is absent, and getActiveX/getActiveY then fall back to the
        // first pointer.
        final int index = this.activePointerId != -1 ? this.activePointerId : 0;
        this.activePointerIndex = ev.findPointerIndex(index);
        
        return true;
    }
}
