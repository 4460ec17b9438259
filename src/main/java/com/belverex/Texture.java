/*
 * Pairs a decoded bitmap with the format it was actually decoded in; after recycle the bitmap can
 * no longer be drawn.
 */
package com.belverex;

import android.graphics.Bitmap;

public class Texture {
    Bitmap bitmap;
    TextureFormat format;

    public enum TextureFormat {
        ARGB8888,
        ARGB4444,
        RGB565,
    }

    public Texture(Bitmap bitmap, TextureFormat format) {
        this.bitmap = bitmap;
        this.format = format;
    }

    public void recycle() {
        this.bitmap.recycle();
    }
}
