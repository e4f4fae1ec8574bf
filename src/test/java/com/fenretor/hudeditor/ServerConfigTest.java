package com.fenretor.hudeditor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game loads fenretor_config through ServerConfig and makes both calls. */
public class ServerConfigTest {
    @Test public void bothNativeCallsReturn() {
        ServerConfig.apply();
        assertTrue(ServerConfig.installTab());
    }
}
