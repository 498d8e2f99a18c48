/*
 * Parcelable saved state with floats f, g and i, list h and flag j. writeToParcel and the parcel
 * constructor use the same order (f, g, h, i, j), so a change to one must be mirrored in the
 * other.
 */
package com.google.android.material.slider;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.widget.l_2;

import java.util.ArrayList;

public final class g_2 extends View.BaseSavedState {
    public static final Parcelable.Creator<g_2> CREATOR = new l_2(13);
    public boolean j;
    public float i;
    public float f;
    public float g;
    public ArrayList h;

    public g_2(Parcel parcel) {
        super(parcel);
        this.f = parcel.readFloat();
        this.g = parcel.readFloat();
        ArrayList arrayList = new ArrayList();
        this.h = arrayList;
        // readList fills the fresh list using the Float class loader.
        parcel.readList(arrayList, Float.class.getClassLoader());
        this.i = parcel.readFloat();
        // j travels as a one-element boolean array, and element 0 is read back.
        this.j = parcel.createBooleanArray()[0];
    }

    @Override // android.view.View.BaseSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeFloat(this.f);
        parcel.writeFloat(this.g);
        parcel.writeList(this.h);
        parcel.writeFloat(this.i);
        parcel.writeBooleanArray(new boolean[]{this.j});
    }

    /**
     * Only wraps the parent state; h stays null and the other fields stay at defaults until
     * assigned.
     */
    public g_2(Parcelable parcelable) {
        super(parcelable);
    }
}
