package androidx.appcompat.widget;

import android.os.Parcel;
import android.os.Parcelable;

import app.state.ViewSavedState;

/**
 * Stand-in for the library's CREATOR of ViewSavedState (selector 15, the one the app uses): a
 * parcel written from EMPTY_STATE holds a null superstate, and reads back as EMPTY_STATE.
 */
public final class y2_2 implements Parcelable.ClassLoaderCreator<ViewSavedState> {
    public final int selector;

    public y2_2(int selector) {
        this.selector = selector;
    }

    @Override
    public ViewSavedState createFromParcel(Parcel source, ClassLoader loader) {
        if (source.readParcelable(loader) != null) {
            throw new IllegalStateException("superState must be null");
        }
        return ViewSavedState.EMPTY_STATE;
    }

    @Override
    public ViewSavedState createFromParcel(Parcel source) {
        return createFromParcel(source, null);
    }

    @Override
    public ViewSavedState[] newArray(int size) {
        return new ViewSavedState[size];
    }
}
