/*
 * Hosts a Scene in a SurfaceView and renders it on its own thread. Layout attributes are read once
 * into the viewport size and a new Scene. Each measure pass fixes an offscreen render resolution,
 * which sizes the GraphicsCanvas buffer, the scene viewport and the touch scale. The thread loop
 * feeds touch events to the scene, lets the Renderer update it, draws the scene into the buffer
 * and stretches that buffer onto the surface. setRenderer must be called before start, because
 * every frame calls the renderer.
 */
package com.belverex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Graphic2dRenderView extends SurfaceView implements Runnable {

    SurfaceHolder holder;
    Thread thread = null;
    /**
     * Written by start and stop on the caller's thread and read by the render loop, hence
     * volatile.
     */
    volatile boolean running = false;
    private Renderer renderer;
    private GraphicsCanvas painter;
    private int viewportWidth;
    private int viewportHeight;
    private int renderWidth;
    private int renderHeight;
    private TouchHandler touchHandler = null;
    private Scene scene;

    public Graphic2dRenderView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public Graphic2dRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public Graphic2dRenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Attribute defaults chain off cameraZ: with none set, cameraZ, focusedZ and maxCameraZ are
     * 100 and minCameraZ is 20. World size defaults to 0, which Scene treats as an unbounded pan.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, ResourceIds.Styleable.Graphic2dRenderView, defStyle, 0);

        viewportHeight = a.getInt(
                ResourceIds.Styleable.Graphic2dRenderView_viewportHeight, 0);

        viewportWidth = a.getInt(
                ResourceIds.Styleable.Graphic2dRenderView_viewportWidth, 0);

        int worldWidth = a.getInt(
                ResourceIds.Styleable.Graphic2dRenderView_worldWidth, 0);

        int worldHeight = a.getInt(
                ResourceIds.Styleable.Graphic2dRenderView_worldHeight, 0);

        int cameraX = a.getInt(
                ResourceIds.Styleable.Graphic2dRenderView_viewportX, 0);

        int cameraY = a.getInt(
                ResourceIds.Styleable.Graphic2dRenderView_viewportY, 0);

        float cameraZ = a.getFloat(
                ResourceIds.Styleable.Graphic2dRenderView_cameraZ, 100);

        float focusedZ = a.getFloat(
                ResourceIds.Styleable.Graphic2dRenderView_focusedZ, cameraZ);

        float maxCameraZ = a.getFloat(
                ResourceIds.Styleable.Graphic2dRenderView_maxCameraZ, cameraZ);

        float minCameraZ = a.getFloat(
                ResourceIds.Styleable.Graphic2dRenderView_minCameraZ, cameraZ / 5);

        int backgroundColor = a.getColor(
                ResourceIds.Styleable.Graphic2dRenderView_backgroundColor, Color.BLACK);

        a.recycle();

        // Only two zero sizes get the 320 by 320 default; a single zero size is kept and resolved
        // from an aspect ratio in onMeasure.
        if (viewportHeight == 0 && viewportWidth == 0) {
            viewportHeight = 320;
            viewportWidth = 320;
        }
        // Clamps the start camera to half the world size either side of 0; with the default world
        // size of 0 the camera starts at 0, 0.
        if (cameraX < -worldWidth / 2) cameraX = -worldWidth / 2;
        else if (cameraX > worldWidth / 2) cameraX = worldWidth / 2;
        if (cameraY < -worldHeight / 2) cameraY = -worldHeight / 2;
        else if (cameraY > worldHeight / 2) cameraY = worldHeight / 2;

        holder = getHolder();
        painter = new GraphicsCanvas(context.getApplicationContext().getAssets());
        touchHandler = new TouchHandler(this);
        scene = new Scene(worldWidth, worldHeight, cameraX, cameraY, cameraZ,
                minCameraZ, maxCameraZ, focusedZ, backgroundColor);
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only stores the size, which onMeasure reads, so it takes effect at the next layout pass; two
     * zeros fall back to 300 by 300 here.
     */
    public void setViewport(int width, int height) {
        if (width == 0 && height == 0) {
            viewportWidth = 300;
            viewportHeight = 300;
        } else {
            viewportWidth = width;
            viewportHeight = height;
        }
    }

    /**
     * Clearing running lets the loop finish its frame and exit; join is retried until it returns,
     * so interrupts are swallowed and the call blocks until the thread ends.
     */
    public void stop() {
        running = false;
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Example: width exactly 1080, height AT_MOST and a 320 by 240 viewport keep a 320 by 240
        // render size and measure the view as 1080 by 810. If one viewport size is zero, the
        // render size becomes a square on the other.
        if (heightMode == MeasureSpec.AT_MOST && widthMode != MeasureSpec.AT_MOST) {
            // Only the height is bounded - scale the height from the width
            if (viewportWidth == 0) {
                renderHeight = renderWidth = viewportHeight;
            } else if (viewportHeight == 0) {
                renderHeight = renderWidth = viewportWidth;
            } else {
                renderWidth = viewportWidth;
                renderHeight = viewportHeight;
            }
            desiredHeight = renderHeight * desiredWidth / renderWidth;
        } else if (heightMode != MeasureSpec.AT_MOST &&
                widthMode == MeasureSpec.AT_MOST) {
            // Only the width is bounded - scale the width from the height
            if (viewportWidth == 0) {
                renderHeight = renderWidth = viewportHeight;
            } else if (viewportHeight == 0) {
                renderHeight = renderWidth = viewportWidth;
            } else {
                renderWidth = viewportWidth;
                renderHeight = viewportHeight;
            }
            // Example: height 1920 with a 320 by 240 viewport gives a width of 320 * 1920 / 240 =
            // 2560.
            desiredWidth = renderWidth * desiredHeight / renderHeight;
        } else if (heightMode == MeasureSpec.AT_MOST &&
                widthMode == MeasureSpec.AT_MOST) {
            // Both dimensions are only bounded, so we use the render resolution
            if (viewportWidth == 0) {
                renderHeight = renderWidth = viewportHeight;
            } else if (viewportHeight == 0) {
                renderHeight = renderWidth = viewportWidth;
            } else {
                renderWidth = viewportWidth;
                renderHeight = viewportHeight;
            }
            // The view is measured at the render resolution itself, whatever the bounds are.
            desiredHeight = renderHeight;
            desiredWidth = renderWidth;
        } else if (viewportHeight == 0) {
            renderHeight = viewportWidth * desiredHeight / desiredWidth;
            renderWidth = viewportWidth;
        } else {
            if (viewportWidth == 0) {
                renderWidth = viewportHeight * desiredWidth / desiredHeight;
            } else {
                renderWidth = viewportWidth;
            }
            renderHeight = viewportHeight;
        }

        setMeasuredDimension(desiredWidth, desiredHeight);

        // Touch coordinates arrive in view pixels; these ratios map them to render pixels, e.g.
        // 320 / 1080 horizontally.
        touchHandler.setScale((float) renderWidth / desiredWidth,
                (float) renderHeight / desiredHeight);
        painter.resizeBuffer(renderWidth, renderHeight, Bitmap.Config.RGB_565);
        scene.setViewport(renderWidth, renderHeight);
    }

    public void run() {

        Rect dstRect = new Rect();
        long startTime = System.nanoTime();


        while (running) {
            // Spins without sleeping until the surface is valid; startTime is not reset, so the
            // wait is counted in the next deltaTime.
            if (!holder.getSurface().isValid()) continue;
            float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
            startTime = System.nanoTime();

            // Touch input moves the camera first, so the renderer and the draw both see the
            // updated scene.
            scene.handleTouch(touchHandler);
            renderer.update(deltaTime, scene);
            // A layout pass swaps the buffer under this lock (GraphicsCanvas.resizeBuffer).
            synchronized (painter) {
                scene.draw(painter);

                // A null canvas takes the continue below, which leaves the synchronized block and
                // skips posting this frame.
                Canvas canvas;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas();
                }
                // The surface may have gone since the check above.
                if (canvas == null) continue;

                // The clip bounds cover the whole surface, so the null source rectangle stretches
                // the full buffer to the view size.
                canvas.getClipBounds(dstRect);
                canvas.drawBitmap(painter.getBuffer(), null, dstRect, null);
                holder.unlockCanvasAndPost(canvas);
            }
        }

    }

    /**
     * Hands the renderer the shared canvas and scene once; update later runs on the render thread.
     */
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        renderer.attachCanvas(painter);
        renderer.attachScene(scene);
    }

    public interface Renderer {
        void attachCanvas(GraphicsCanvas painter);

        void attachScene(Scene scene);

        void update(float deltaTime, Scene scene);
    }

}
