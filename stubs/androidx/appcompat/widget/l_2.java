package androidx.appcompat.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.slider.g_2;
import com.google.android.material.slider.i_2;

/**
 * Stand-in for the library's CREATOR of the slider saved states: selector 13 makes g_2, 14 makes
 * i_2.
 */
public final class l_2 implements Parcelable.Creator {
    public final int selector;

    public l_2(int selector) {
        this.selector = selector;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return selector == 13 ? new g_2(source) : new i_2(source);
    }

    @Override
    public Object[] newArray(int size) {
        return selector == 13 ? new g_2[size] : new i_2[size];
    }
}
