/*
 * Gives visual feedback for taps on layouts that act as buttons.
 */
package com.pelmevex.app.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Feedback for taps on layouts used as buttons.
 */
public class AnimationHelper {

    // Fades the view to the given alpha and back, each way taking duration ms.
    public static void animateClick(View view, int duration, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(1f, alpha);
        animation.setDuration(duration);
        // One repeat in REVERSE mode plays the fade out and then the fade back. The full effect
        // takes twice the duration, for example 200 ms when duration is 100, and ends at full
        // opacity.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }
}
