/*
 * A rectangle in world coordinates at a depth, drawn as a texture or a fill colour by projecting
 * it through the camera, with optional click handling. setPosition must be called before it draws
 * or hits anything, since bounds start empty.
 */
package com.belverex;

import android.graphics.Color;
import android.graphics.Rect;

public class Sprite {
    private Texture texture;
    private int fillColor;
    private int width;
    private int height;
    private float depth;
    Rect bounds;
    private boolean visible;
    private ClickListener clickListener;
    String name;
    private int angleX;
    private int angleY;

    public Sprite(Texture texture, int width, int height, int depth, int angleX, int angleY, String name) {
        this.texture = texture;
        this.fillColor = Color.TRANSPARENT;
        this.width = width;
        this.height = height;
        this.bounds = new Rect();
        this.visible = true;
        this.name = name;
        this.depth = depth;
        // Java's remainder keeps the sign, so 390 becomes 30 and -390 becomes -30; the cosine used
        // in draw is the same for both.
        this.angleX = angleX % 360;
        this.angleY = angleY % 360;
    }

    public Sprite(Texture texture, int width, int height, String name) {
        this(texture, width, height, 0, 0, 0, name);
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    void draw(GraphicsCanvas canvas, int renderWidth, int renderHeight,
              float cameraZ, float focusedZ, int cameraX, int cameraY) {
        int left;
        int right;
        int top;
        int bottom;

        // Sprites at or beyond the camera depth are skipped, which also keeps the divisor below
        // positive.
        if (!this.visible || this.depth >= cameraZ)
            return;
        // Perspective scale: focusedZ 100 with cameraZ 100 gives 1 at depth 0 and 2 at depth 50.
        float scaler = focusedZ/(cameraZ - this.depth);
        float inverseScaler = 1.0F / scaler;
        // The angles shrink the drawn size by their cosine; 60 degrees halves it.
        int spriteWidth = (int) (bounds.width() * Math.abs(Math.cos(this.angleX*Math.PI/180.0)));
        int spriteHeight = (int) (bounds.height() * Math.abs(Math.cos(this.angleY*Math.PI/180.0)));
        // Example: renderWidth 320, scaler 1, cameraX 0 and a sprite centred at 0 that is 100 wide
        // give left 110 and right 209.
        left = renderWidth/2 - (int) (scaler*(cameraX - (int)this.bounds.centerX() + spriteWidth*0.5));
        top = renderHeight/2 - (int) (scaler*(cameraY - (int)this.bounds.centerY() + spriteHeight*0.5));
        // A clipped edge moves the source start by the hidden part: left -20 with scaler 2 and
        // spriteWidth 100 starts 20 * 0.5 / 100 = 0.1 into the texture.
        int finalleft = Math.max(left, 0);
        int finaltop = Math.max(top, 0);
        right = Math.min((int) (left + spriteWidth * scaler), renderWidth) - 1;
        bottom = Math.min((int) (top + spriteHeight * scaler), renderHeight) - 1;
        if (texture != null)
            canvas.drawTexture(this.texture, finalleft, finaltop,
                    right, bottom,
                    (finalleft - left) * inverseScaler / spriteWidth,
                    (finaltop - top) * inverseScaler / spriteHeight,
                    (right - finalleft) * inverseScaler / spriteWidth,
                    (bottom - finaltop) * inverseScaler / spriteHeight);
        else
            canvas.fillRect(finalleft, finaltop, right, bottom, this.fillColor);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getDepth() {
        return this.depth;
    }

    /**
     * Rect.contains excludes the right and bottom edges and is false for empty bounds.
     */
    boolean hitTest(int x, int y) {
        boolean result = this.visible && this.bounds.contains(x, y);
        if (result && this.clickListener != null) {
            this.clickListener.onClick(this);
        }
        return result;
    }

    /**
     * Half sizes use integer division, so an odd width loses a pixel: width 5 at x 10 spans 8 to
     * 12.
     */
    public void setPosition(int x, int y) {
        bounds.set(
                x - this.width / 2,
                y - this.height / 2,
                x + this.width / 2,
                y + this.height / 2);
    }

    public interface ClickListener {
        void onClick(Sprite sprite);
    }
}
