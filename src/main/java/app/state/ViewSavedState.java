/*
 * Base for Parcelable saved states that hold a parent state, which writeToParcel writes and the
 * Parcel constructor reads back. A null read from the parcel becomes EMPTY_STATE, while
 * EMPTY_STATE passed to the public constructor is stored as null, so an object built from
 * EMPTY_STATE comes back from a parcel holding EMPTY_STATE again.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ViewSavedState implements Parcelable {

    public final Parcelable superState;

    public static final @NonNull Parcelable.Creator<ViewSavedState> CREATOR = new androidx.appcompat.widget.y2_2(15);
    public static final @NonNull EmptySavedState EMPTY_STATE = new EmptySavedState();

    public ViewSavedState() {
        this.superState = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(superState, flags);
    }

    // EMPTY_STATE stands for "no parent state" and is kept as null.
    public ViewSavedState(@NonNull Parcelable superState) {
        // The NonNull annotation is not enforced at run time, so this check is what rejects a null
        // parent.
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    public ViewSavedState(@NonNull Parcel source, @Nullable ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        this.superState = superState != null ? superState : EMPTY_STATE;
    }
}
