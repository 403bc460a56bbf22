/*
 * Unchecked exception naming a library the SDK needs but cannot find; its message and toString are
 * built from the library name rather than passed to the superclass.
 */
package com.naver.glink.android.sdk.util;

public class GlinkLibNotFoundException extends RuntimeException {

    private static final String NAME = "GlinkLibNotFoundException";
    private String libName;

    public GlinkLibNotFoundException(String libName) {
        this.libName = libName;
    }

    public String getMessage() {
        return "library '" + libName + "' is not found. you must add library '" + libName + "' for use NAVER CAFE SDK";
    }

    public String toString() {

        // getLocalizedMessage defaults to getMessage, so toString prints the fixed name followed
        // by the generated text.
        final String msg = getLocalizedMessage();
        if (msg == null) {
            return NAME;
        }

        return NAME + ": " + msg;
    }
}
