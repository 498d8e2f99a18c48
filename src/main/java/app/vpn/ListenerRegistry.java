/*
 * Static-only holder of a shared copy-on-write listener list and a lock object.
 */
package app.vpn;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerRegistry {
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();
    public static final Object lock = new Object();

}
