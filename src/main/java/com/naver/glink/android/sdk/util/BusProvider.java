package com.naver.glink.android.sdk.util;

import com.squareup.otto.Bus;

/**
 * The SDK's one event bus; events are posted on the main thread.
 */
public class BusProvider {
    /**
     * One static bus for the whole process. Otto's default bus enforces the main thread and throws
     * when used from another thread.
     */
    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
