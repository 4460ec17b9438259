package com.belverex;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the view's touches into TouchEvents in render-buffer coordinates. The UI thread records
 * them and the render thread takes them with getTouchEvents(); events are pooled and reused after
 * the next call.
 */
public class TouchHandler implements View.OnTouchListener {
    /**
     * Events come from this pool and go back to it in getTouchEvents, one call after they were
     * handed out.
     */
    private final Pool<TouchEvent> pool = new Pool<>(new Pool.Factory<TouchEvent>() {
        @Override
        public TouchEvent create() {
            return new TouchEvent();
        }
    }, 100);
    private final List<TouchEvent> recorded = new ArrayList<>();
    private final List<TouchEvent> handedOut = new ArrayList<>();
    /**
     * View pixels times the scale give buffer pixels; both stay 1 until setScale. Example: a
     * 1080-wide view over a 540-wide buffer uses 0.5, so x 800 becomes 400.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * 0 means no pinch baseline: the next two-finger move only stores its span and records
     * nothing.
     */
    private float lastSpan;

    public TouchHandler(View view) {
        view.setOnTouchListener(this);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The UI thread writes recorded and takes from the pool here while the render thread swaps
        // them in getTouchEvents; both hold this lock.
        synchronized (this) {
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            // Any move with two or more pointers is a pinch only; no drag is recorded for it.
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
                // Two fingers pinch: the factor is how much their distance grew since the last step.
                float span = span(event);
                // Example: spans 100 then 150 give a factor of 1.5; 150 then 120 give 0.8.
                if (lastSpan > 0 && span > 0)
                    record(3, event.getPointerId(0), event.getX(0), event.getY(0), span / lastSpan);
                lastSpan = span;
                return true;
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger going down sets the baseline, so the first pinch step
                    // already yields a factor.
                    lastSpan = event.getPointerCount() >= 2 ? span(event) : 0;
                    record(0, event.getPointerId(index), event.getX(index), event.getY(index), 1);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting any finger drops the baseline; a pinch goes on only after a
                    // two-finger move has set it again.
                    lastSpan = 0;
                    record(1, event.getPointerId(index), event.getX(index), event.getY(index), 1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    record(2, event.getPointerId(0), event.getX(0), event.getY(0), 1);
                    break;
            }
            return true;
        }
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void record(int type, int pointerId, float x, float y, float scale) {
        TouchEvent touchEvent = pool.obtain();
        touchEvent.type = type;
        touchEvent.pointerId = pointerId;
        // The cast truncates toward zero, so 399.9 becomes 399.
        touchEvent.x = (int) (x * scaleX);
        touchEvent.y = (int) (y * scaleY);
        touchEvent.scale = scale;
        recorded.add(touchEvent);
    }

    /**
     * The events recorded since the last call, oldest first. The list is valid until the next call.
     */
    public List<TouchEvent> getTouchEvents() {
        synchronized (this) {
            // Last call's events are reused from here on, so callers must not keep them past the
            // next call.
            for (TouchEvent event : handedOut)
                pool.release(event);
            handedOut.clear();
            // The same list object is returned on every call.
            handedOut.addAll(recorded);
            recorded.clear();
            return handedOut;
        }
    }

    public static class TouchEvent {
        /** 0 down, 1 up, 2 drag, 3 pinch. */
        public int type;
        public int pointerId;
        public int x;
        public int y;
        /** Pinch factor of this step; above 1 zooms in. */
        public float scale;
    }
}
