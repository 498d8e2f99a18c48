/*
 * Closeable that passes itself to the stored action on every close call, so try-with-resources
 * runs that action on exit.
 */
package app.vpn;

import java.io.Closeable;

public final class AutoCloser implements Closeable {
    public final DispatchLambda action;

    public AutoCloser(DispatchLambda lambda) {
        this.action = lambda;
    }

    @Override
    public final void close() {
        action.invoke(this);
    }
}
