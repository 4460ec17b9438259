/*
 * Animates a sprite's depth from 5 down to 0 and tells an optional listener once when the effect
 * first advances and again when it completes.
 */
package com.zenveren.gomoku;

import com.belverex.Animation;
import com.belverex.Sprite;

public class TimedEffect extends Animation {
    private boolean started = false;
    public TimedEffect(Sprite sprite, float delay, EffectListener callback) {
        super(sprite, 0.1f, delay);
        listener = callback;
    }
    private EffectListener listener;
    interface EffectListener{
        void onStart(Sprite sprite);
        void onEnd(Sprite sprite);
    }

    @Override
    protected void onComplete(Sprite sprite) {
        // Completion can arrive before any progress call, so onStart is sent here first if it has
        // not fired yet.
        if(!started){
            if(listener!=null)
                listener.onStart(sprite);
            started = true;
        }
        sprite.setDepth(0f);
        if(listener!=null)
            listener.onEnd(sprite);
    }

    @Override
    protected void onProgress(Sprite sprite, float progress) {
        if(!started){
            if(listener!=null)
                listener.onStart(sprite);
            started = true;
        }
        // Depth is 5 − 5p²: p = 0.5 gives 3.75 and p = 1 gives 0, so the drop speeds up toward the
        // end.
        sprite.setDepth(5f-progress*progress*5.f);
    }
}
