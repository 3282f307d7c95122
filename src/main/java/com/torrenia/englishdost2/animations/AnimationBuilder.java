package com.torrenia.englishdost2.animations;

import android.view.animation.Interpolator;

/**
 * Common part of the chained animation builders made by AnimationBuilders: duration, interpolator
 * and a listener told when the animation has ended. start() runs what was built.
 */
public abstract class AnimationBuilder<B extends AnimationBuilder<B>> {

    /** Told once when the built animation has ended. */
    public interface EndListener {
        void onEnd();
    }

    protected long duration;
    protected Interpolator interpolator;
    protected EndListener endListener;

    @SuppressWarnings("unchecked")
    public B duration(long duration) {
        this.duration = duration;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    public B listener(EndListener endListener) {
        this.endListener = endListener;
        return (B) this;
    }

    public abstract void start();

    protected void notifyEnd() {
        if (endListener != null) {
            endListener.onEnd();
        }
    }
}
