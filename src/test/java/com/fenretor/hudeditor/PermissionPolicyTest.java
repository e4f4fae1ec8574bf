/*
 * Checks PermissionPolicy.decide over five flag sets. With both first flags true, it starts the
 * game. Before the third flag is set, either missing flag means a request. Afterwards, only the
 * first flag decides between starting and closing.
 */
package com.fenretor.hudeditor;

import static com.fenretor.hudeditor.PermissionPolicy.Action.CLOSE_STORAGE;
import static com.fenretor.hudeditor.PermissionPolicy.Action.REQUEST;
import static com.fenretor.hudeditor.PermissionPolicy.Action.START_GAME;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PermissionPolicyTest {
    @Test public void requestsOnceThenStorageAloneDecides() {
        assertEquals(START_GAME, PermissionPolicy.decide(true, true, false));
        assertEquals(REQUEST, PermissionPolicy.decide(true, false, false));
        assertEquals(REQUEST, PermissionPolicy.decide(false, true, false));
        assertEquals(START_GAME, PermissionPolicy.decide(true, false, true));
        assertEquals(CLOSE_STORAGE, PermissionPolicy.decide(false, true, true));
    }
}
