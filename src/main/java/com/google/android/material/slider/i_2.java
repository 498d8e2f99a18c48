/*
 * Saved state adding float f and int g after a parent state. The parcel constructor reads the
 * parent parcelable, then f, then g, matching writeToParcel, where super writes the parent first.
 */
package com.google.android.material.slider;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import androidx.appcompat.widget.l_2;

public final class i_2 extends AbsSavedState {
    public static final Parcelable.Creator<i_2> CREATOR = new l_2(14);
    public float f;
    public int g;

    public i_2(Parcel parcel) {
        super((Parcelable) parcel.readParcelable(i_2.class.getClassLoader()));
        this.f = parcel.readFloat();
        this.g = parcel.readInt();
    }

    @Override // android.view.AbsSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(this.f);
        parcel.writeInt(this.g);
    }

    /**
     * Nests the given g_2 as the parent state, so writing this object also writes that g_2.
     */
    public i_2(g_2 savedState) {
        super(savedState);
    }
}
