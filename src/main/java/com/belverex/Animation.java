package com.belverex;

/**
 * An animation of a sprite over a duration, started after a delay.
 * Subclasses implement onProgress() and onComplete().
 */
public abstract class Animation {
    private float duration, elapsed = 0;
    Sprite target;

    public Animation(Sprite target, float duration, float delay) {
        this.duration = duration;
        this.elapsed = -delay;
        this.target = target;
    }

    protected abstract void onProgress(Sprite target, float completion);
    protected abstract void onComplete(Sprite target);

    // Should be called every frame with tick time; returns true once completed
    public boolean update(float deltaTime) {
        this.elapsed += deltaTime;
        if (this.elapsed < 0)
            return false;
        if (this.elapsed < this.duration) {
            // completion runs from 0 up to, but not including, 1. A zero duration skips straight
            // to onComplete.
            this.onProgress(this.target, this.elapsed / this.duration);
            return false;
        } else {
            this.onComplete(this.target);
            return true;
        }
    }
}
