/*
 * Each animation frame sets every label's scale to the animated value, fixes revealOffset at 1.2,
 * derives contentAlpha from the value through AnimationMath.lerp, and then schedules a slider
 * redraw.
 */
package com.google.android.material.slider;

import android.animation.ValueAnimator;

import java.util.Iterator;
import java.util.WeakHashMap;

import anim.AnimationMath;
import compat.ViewSupport;
import label.LabelDrawable;

public final class b_2 implements ValueAnimator.AnimatorUpdateListener {
    public final BaseSlider a;

    public b_2(BaseSlider baseSlider) {
        this.a = baseSlider;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must supply Float values; any other type throws ClassCastException here.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        BaseSlider baseSlider = this.a;
        Iterator it = baseSlider.q.iterator();
        while (it.hasNext()) {
            LabelDrawable label = (LabelDrawable) it.next();
            label.revealOffset = 1.2f;
            label.scaleX = floatValue;
            label.scaleY = floatValue;
            label.contentAlpha = AnimationMath.lerp(0.0f, 1.0f, 0.19f, 1.0f, floatValue);
            label.invalidateSelf();
        }
        WeakHashMap weakHashMap = ViewSupport.viewMap;
        // Redraws the slider on the next frame so the label changes appear.
        baseSlider.postInvalidateOnAnimation();
    }
}
