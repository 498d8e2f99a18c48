/*
 * Maps ConnectionState ordinals to the case numbers 1, 2 and 3 for OFF, CONNECTING and ON; any
 * other state maps to 0.
 */
package com.zalrotec.freeze.remote;

import app.vpn.ConnectionState;

public abstract class ConnectButtonSwitchMap {
    public static final int[] $SwitchMap$com$zalrotec$freeze$remote$ConnectButton$State;

    static {
        // Sized from the enum's current length; each NoSuchFieldError catch lets initialization
        // finish if that constant is absent at run time.
        int[] ordinals = new int[ConnectionState.values().length];
        try {
            ordinals[ConnectionState.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ConnectionState.ON.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$zalrotec$freeze$remote$ConnectButton$State = ordinals;
    }
}
