/*
 * When an animation ends, removes each element of the slider's q collection from the ViewOverlay
 * held by a CipherPair built around the slider's content view.
 */
package com.google.android.material.slider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;
import android.view.ViewOverlay;

import java.util.Iterator;

import label.LabelDrawable;
import overlay.CipherPair;
import util.ViewTools;

public final class c extends AnimatorListenerAdapter {
    public final BaseSlider a;

    public c(BaseSlider baseSlider) {
        this.a = baseSlider;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        BaseSlider baseSlider = this.a;
        // The content view is looked up when the animation ends rather than kept from an earlier
        // call.
        ViewGroup contentView = ViewTools.findContentView(baseSlider);
        CipherPair cipherPair = null;
        if (contentView != null) {
            cipherPair = new CipherPair(contentView);
        }
        // Each element is cast to LabelDrawable before removal.
        Iterator it = baseSlider.q.iterator();
        while (it.hasNext()) {
            ((ViewOverlay) cipherPair.overlay).remove((LabelDrawable) it.next());
        }
    }
}
