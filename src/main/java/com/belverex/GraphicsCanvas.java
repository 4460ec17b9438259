/*
 * Wraps an offscreen bitmap with a Canvas drawing into it, and decodes assets into Textures.
 * resizeBuffer must run before any drawing, since the canvas exists only after it. Scene and
 * Sprite then draw through clear, fillRect and drawTexture, and the render view copies getBuffer
 * to the screen.
 */
package com.belverex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public class GraphicsCanvas {
    Bitmap buffer;
    Canvas canvas;
    AssetManager assets;
    /**
     * Reused by every drawTexture call and overwritten each time.
     */
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    /**
     * Shared by fillRect, which sets its colour and style on every call.
     */
    Paint paint;

    public GraphicsCanvas(AssetManager assets) {
        this.assets = assets;
        this.paint = new Paint();
    }

    public Bitmap getBuffer() {
        return buffer;
    }

    /**
     * Throws RuntimeException if the asset is missing or cannot be decoded. The requested format is
     * a preference; the returned format follows the decoded bitmap's actual config.
     */
    public Texture loadBitmap(String filename, Texture.TextureFormat format) {
        InputStream in = null;
        Bitmap bitmap = null;
        Bitmap.Config config;

        // Any format other than RGB565 and ARGB4444, null included, requests ARGB_8888.
        if (format == Texture.TextureFormat.RGB565) {
            config = Bitmap.Config.RGB_565;
        } else if (format == Texture.TextureFormat.ARGB4444) {
            config = Bitmap.Config.ARGB_4444;
        } else {
            config = Bitmap.Config.ARGB_8888;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = config;
        try {
            in = assets.open(filename);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null)
                throw new RuntimeException("Couldn't load bitmap from asset '"
                        + filename + "'");
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load bitmap from asset '"
                    + filename + "'");
        } finally {
            // The stream is closed on every path; a failure while closing is ignored, so it cannot
            // replace the result or the load error.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // Example: asking for ARGB4444 while the decoder returns ARGB_8888 yields a texture tagged
        // ARGB8888; any unmatched config, null included, is also tagged ARGB8888.
        if (bitmap.getConfig() == Bitmap.Config.RGB_565)
            format = Texture.TextureFormat.RGB565;
        else if (bitmap.getConfig() == Bitmap.Config.ARGB_4444)
            format = Texture.TextureFormat.ARGB4444;
        else
            format = Texture.TextureFormat.ARGB8888;

        return new Texture(bitmap, format);
    }

    public void clear(int color) {
        // Only the red, green and blue bytes are passed, so alpha is dropped: 0x80336699 clears to
        // opaque 0x33, 0x66, 0x99.
        canvas.drawRGB((color & 0xff0000) >> 16, (color & 0xff00) >> 8,
                (color & 0xff));
    }

    public void fillRect(int left, int top, int right, int bottom, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * The new bitmap is created before the old one is recycled, so the canvas is never pointed at
     * a recycled bitmap. The render thread draws under the same lock, so the swap never happens
     * while it uses the buffer.
     */
    synchronized void resizeBuffer(int width, int height, Bitmap.Config config) {
        // On the first call there is no canvas yet, so one is created around the new bitmap; later
        // calls rebind the existing canvas.
        if (buffer != null) {
            Bitmap old = buffer;
            buffer = Bitmap.createBitmap(width, height, config);
            old.recycle();
            canvas.setBitmap(buffer);

        } else {
            buffer = Bitmap.createBitmap(width, height, config);
            canvas = new Canvas(buffer);
        }
    }

    public void drawTexture(Texture texture, int destLeft, int destTop, int destRight, int destBottom,
                            float srcLeft, float srcTop, float srcWidth, float srcHeight) {
        // Source values are fractions of the texture: on a 200 pixel wide texture, srcLeft 0.25
        // and srcWidth 0.5 select pixels 50 to 150.
        srcRect.left = (int) (srcLeft * texture.bitmap.getWidth());
        srcRect.top = (int) (srcTop * texture.bitmap.getHeight());
        srcRect.right = srcRect.left + (int) (srcWidth * texture.bitmap.getWidth());
        srcRect.bottom = srcRect.top + (int) (srcHeight * texture.bitmap.getHeight());
        this.dstRect.left = destLeft;
        this.dstRect.top = destTop;
        this.dstRect.right = destRight;
        this.dstRect.bottom = destBottom;
        canvas.drawBitmap(texture.bitmap, srcRect, dstRect, null);
    }
}
