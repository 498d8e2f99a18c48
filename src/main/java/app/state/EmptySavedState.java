package app.state;

/**
 * The "no parent state" marker behind ViewSavedState.EMPTY_STATE.
 */
public final class EmptySavedState extends ViewSavedState {
}
