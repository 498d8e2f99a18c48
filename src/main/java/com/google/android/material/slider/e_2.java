/*
 * When run, sends item event 4 through the slider's m for the index in f.
 */
package com.google.android.material.slider;

public final class e_2 implements Runnable {
    /**
     * Stays -1 until a caller assigns an index.
     */
    public int f = -1;
    public final BaseSlider g;

    public e_2(BaseSlider baseSlider) {
        this.g = baseSlider;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.g.m.sendItemEvent(this.f, 4);
    }
}
