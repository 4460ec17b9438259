/*
 * Holds the camera, world bounds and named sprites of a 2D scene with perspective depth. Each
 * frame the render view first calls handleTouch, which turns touch events into zoom, pan or sprite
 * clicks. It then calls draw, which paints the background and every sprite, grid cells included,
 * from lowest to highest depth. The viewport size comes from the view's measure pass and is used
 * by both projection and hit testing.
 */
package com.belverex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Scene {
    private int worldWidth;
    private int worldHeight;
    private int cameraX;
    private int cameraY;
    private float cameraZ;
    private float focusedZ;
    private float minCameraZ;
    private float maxCameraZ;
    private int viewWidth;
    private int viewHeight;
    /**
     * Keyed by sprite name, so adding a sprite whose name is already present replaces the earlier
     * one.
     */
    HashMap<String, Sprite> sprites;
    private Texture background;
    /**
     * Touch state carried across events and frames: pressed after a type 0 event, dragging once
     * the press moves far enough, and lastX, lastY for pan deltas.
     */
    boolean dragging = false;
    boolean pressed = false;
    int lastX;
    int lastY;
    private int backgroundColor;

    Scene(int worldWidth, int worldHeight, int cameraX, int cameraY,
          float cameraZ, float minCameraZ, float maxCameraZ, float focusedZ,
          int backgroundColor) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.minCameraZ = minCameraZ;
        this.maxCameraZ = maxCameraZ;
        this.focusedZ = focusedZ;
        this.sprites = new HashMap<>();
        this.backgroundColor = backgroundColor;
    }

    void setViewport(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    void draw(GraphicsCanvas canvas) {
        if (this.background != null) {
            canvas.drawTexture(this.background,
                    0, 0, viewWidth, viewHeight,
                    0, 0, 1, 1);
        } else {
            canvas.clear(this.backgroundColor);
        }
        // The bound is re-read on each pass, so appended cells are visited too and a grid placed
        // in a cell is expanded as well.
        List <Sprite> sortedSprites = new ArrayList<>(this.sprites.values());
        for (int i=0; i<sortedSprites.size(); i++) {
            if (sortedSprites.get(i) instanceof TileGrid) {
                TileGrid tileGrid = (TileGrid) sortedSprites.get(i);
                sortedSprites.addAll(tileGrid.getCells());
            }
        }
        // Exchange sort: each out-of-order pair is swapped by remove and add, leaving depths
        // ascending, so higher depths paint over lower ones.
        for (int i=0; i<sortedSprites.size()-1; i++) {
            for (int j=i+1; j<sortedSprites.size(); j++) {
                if (sortedSprites.get(i).getDepth() > sortedSprites.get(j).getDepth()) {
                    Sprite tmp = sortedSprites.remove(j);
                    sortedSprites.add(j, sortedSprites.get(i));
                    sortedSprites.remove(i);
                    sortedSprites.add(i, tmp);
                }
            }
        }
        for (int i=0; i<sortedSprites.size(); i++) {
            sortedSprites.get(i).draw(canvas, viewWidth, viewHeight, this.cameraZ,
                    this.focusedZ, this.cameraX, this.cameraY);
        }
    }

    public void addSprite(Sprite sprite) {
        this.sprites.put(sprite.name, sprite);
    }

    void handleTouch(TouchHandler touchHandler) {
        List<TouchHandler.TouchEvent> events = touchHandler.getTouchEvents();
        int len = events.size();
        for (int i=0; i<len; i++) {
            TouchHandler.TouchEvent event = events.get(i);
            if (event.type == 3) {
                // zoom the camera by the event's scale
                this.cameraZ /= event.scale;
                // Example: cameraZ 100 and scale 2 give 50, then clamped between the minimum and
                // maximum. Returning here skips any later events in this batch.
                this.cameraZ = Math.max(this.minCameraZ,
                        Math.min(this.cameraZ, this.maxCameraZ));
                this.dragging = false;
                this.pressed = false;
                return;
            }
            if (event.pointerId != 0)
                continue;
            // Screen pixels per world unit at focusedZ; with focusedZ 100 and cameraZ 50 it is 2,
            // so a 40 pixel move pans 20 units.
            float scaler = this.focusedZ / this.cameraZ;
            if (this.dragging) {
                if (event.type == 2) {
                    int dx = (int) ((event.x - this.lastX) / scaler);
                    int dy = (int) ((event.y - this.lastY) / scaler);
                    // A zero world size leaves that axis unbounded; otherwise the camera stays
                    // within -size/2 to -size/2 + size, e.g. -50 to 51 for a size of 101.
                    if (this.worldWidth == 0)
                        this.cameraX -= dx;
                    else
                        this.cameraX = Math.max(-this.worldWidth/2, Math.min(
                                this.cameraX - dx, -this.worldWidth/2 + this.worldWidth));
                    if (this.worldHeight == 0)
                        this.cameraY -= dy;
                    else
                        this.cameraY = Math.max(-this.worldHeight/2, Math.min(
                                this.cameraY - dy, -this.worldHeight/2 + this.worldHeight));
                    this.lastX = event.x;
                    this.lastY = event.y;
                } else {
                    this.dragging = false;
                }
            } else if (event.type == 0) {
                this.lastX = event.x;
                this.lastY = event.y;
                this.pressed = true;
            } else if (event.type == 2) {
                if (this.pressed) {
                    // lastX and lastY stay at the press point until dragging starts, so the first
                    // pan step after passing 50 pixels covers the whole distance from the press.
                    if (Math.abs(event.x - lastX) > 50 || Math.abs(event.y - lastY) > 50)
                        this.dragging = true;
                }
            } else if (event.type == 1) {
                // Every sprite containing the point is hit, not just the topmost; a release that
                // ends a drag is handled by the dragging branch and never hit-tests.
                if (this.pressed) {
                    for (Sprite sprite : this.sprites.values()) {
                        // Converts a screen point into world coordinates at the sprite's depth, with
                        // the scale it is drawn at. Only top-level sprites are hit-tested; grids
                        // pass the hit on to their cells.
                        float spriteScaler = this.focusedZ / (this.cameraZ - sprite.getDepth());
                        // Inverts the projection in Sprite.draw: with cameraX 0, viewWidth 320 and
                        // spriteScaler 2, a tap at x 200 maps to world x 20.
                        int clickX = (int) (this.cameraX + (event.x - viewWidth / 2) / spriteScaler);
                        int clickY = (int) (this.cameraY + (event.y - viewHeight / 2) / spriteScaler);
                        sprite.hitTest(clickX, clickY);
                    }
                }
                this.pressed = false;
            }
        }
    }
}
