/*
 * Binds two native calls to the fenretor_config library, which loads on first use.
 */
package com.fenretor.hudeditor;

public final class ServerConfig {
    public static native void apply();

    public static native boolean installTab();

    static {
        System.loadLibrary("fenretor_config");
    }
}
