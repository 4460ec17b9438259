package com.belverex;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

/**
 * Plays the render thread's part, which can't run under Robolectric (its SurfaceView gives no
 * Surface): touches go to the view as real MotionEvents, and frame() runs the loop's steps.
 */
public final class RenderThread {
    private RenderThread() {
    }

    /**
     * Reads a private field by name; a renamed field fails the test with an AssertionError, not at
     * compile time.
     */
    private static Object field(Graphic2dRenderView view, String name) {
        try {
            Field f = Graphic2dRenderView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Scene scene(Graphic2dRenderView view) {
        return (Scene) field(view, "scene");
    }

    /** One pass of the render loop: touch input, the renderer's update, drawing. */
    public static Bitmap frame(Graphic2dRenderView view, float deltaTime) {
        Scene scene = scene(view);
        // Touches are handled before the update, so the update already sees this frame's taps;
        // drawing comes last.
        scene.handleTouch((TouchHandler) field(view, "touchHandler"));
        ((Graphic2dRenderView.Renderer) field(view, "renderer")).update(deltaTime, scene);
        GraphicsCanvas painter = (GraphicsCanvas) field(view, "painter");
        scene.draw(painter);
        return painter.getBuffer();
    }

    public static void touch(Graphic2dRenderView view, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // xy holds x,y pairs; pointer ids are 0 to count-1, and an odd trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The action is used as given, so a POINTER_DOWN or POINTER_UP needs its pointer index
        // bits set by the caller.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Recycled right after dispatch; a listener must not keep the event.
        event.recycle();
    }

    /** A tap on the centre of a board cell, for a board that fills the view's width. */
    public static void tapCell(Graphic2dRenderView view, int row, int col) {
        // The board is 15 cells across. Example: width 720 gives 48 px cells, and cell (7,7) is
        // tapped at (360,360).
        float cell = view.getWidth() / 15f;
        float x = (col + 0.5f) * cell, y = (row + 0.5f) * cell;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // A 0 s frame takes the tap in without advancing time.
        frame(view, 0);
    }
}
