/*
 * Makes a Sprite from the given texture with the fixed arguments 80, 80 and null, and keeps a
 * highlight flag.
 */
package com.zenveren.gomoku;

import com.belverex.Sprite;
import com.belverex.Texture;

class StoneSprite extends Sprite {
    boolean highlighted;
    public StoneSprite(Texture bitmap, boolean highlight){
        super(bitmap,80,80,null);
        highlighted = highlight;
    }
}
