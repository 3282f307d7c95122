/*
 * Gives static factories for two fluent builders that share AnimationBuilder's duration,
 * interpolator and end-listener settings. Property builders collect ObjectAnimators and play them
 * as one AnimatorSet. Set builders collect view Animations into one AnimationSet that is started
 * on a single view. In both, the end listener is reached through notifyEnd once the combined
 * animation finishes.
 */
package com.torrenia.englishdost2.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry points of the chained animation builders: objectAnimator() for property animations
 * (rotation, scale, any named float property), animationSet() for view animations played together
 * on one view.
 */
public final class AnimationBuilders {

    private AnimationBuilders() {
    }

    public static PropertyBuilder objectAnimator() {
        return new PropertyBuilder();
    }

    public static SetBuilder animationSet() {
        return new SetBuilder();
    }

    /** Property animations that all run together. */
    public static class PropertyBuilder extends AnimationBuilder<PropertyBuilder> {

        /**
         * Every property call adds one animator here, and start plays them all together.
         */
        private final List<Animator> animators = new ArrayList<>();

        /** Turns the view about its vertical axis, as a card flip. */
        public PropertyBuilder rotate(View view, float from, float to) {
            return property(view, "rotationY", from, to);
        }

        public PropertyBuilder scale(View view, float fromX, float fromY, float toX, float toY) {
            // Scaling uses two animators, one per axis, both started by the same set.
            property(view, "scaleX", fromX, toX);
            return property(view, "scaleY", fromY, toY);
        }

        /** Animates the target's float property through its setter (name "sweep_angle" calls setSweep_angle). */
        public PropertyBuilder property(Object target, String name, float from, float to) {
            animators.add(ObjectAnimator.ofFloat(target, name, from, to));
            return this;
        }

        @Override
        public void start() {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            // Duration defaults to 0 if never set, so the animators jump straight to their end
            // values.
            set.setDuration(duration);
            if (interpolator != null) {
                set.setInterpolator(interpolator);
            }
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyEnd();
                }
            });
            set.start();
        }
    }

    /** View animations played together on one view. */
    public static class SetBuilder extends AnimationBuilder<SetBuilder> {

        /**
         * True makes every added animation share the set's interpolator.
         */
        private final AnimationSet set = new AnimationSet(true);
        private View view;

        public SetBuilder add(View view, Animation... animations) {
            // Each call replaces the target, so start animates only the view from the last add;
            // add must be called before start.
            this.view = view;
            for (Animation animation : animations) {
                set.addAnimation(animation);
            }
            return this;
        }

        public SetBuilder fillAfter(boolean fillAfter) {
            // With true, the view keeps its end transform after the animation instead of snapping
            // back.
            set.setFillAfter(fillAfter);
            return this;
        }

        @Override
        public void start() {
            set.setDuration(duration);
            if (interpolator != null) {
                set.setInterpolator(interpolator);
            }
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    notifyEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(set);
        }
    }
}
