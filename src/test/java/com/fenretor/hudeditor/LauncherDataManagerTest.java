/*
 * Tests LauncherDataManager.reset and inspect on a folder built by data(). That folder holds a
 * 9-byte SAMP/settings.ini and a 2-byte texdb/a.dat under gramrphud. reset takes the parent folder
 * and a keep flag, then calls back with the settings bytes and that flag before deleting anything.
 * Its Stats give the removed file and byte counts. A failing callback or a root that is a symbolic
 * link must leave the data ready.
 */
package com.fenretor.hudeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherDataManagerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File data(File parent) throws IOException {
        File root = new File(parent, "gramrphud");
        new File(root, "SAMP").mkdirs();
        new File(root, "texdb").mkdirs();
        Files.write(new File(root, "SAMP/settings.ini").toPath(), "[client]\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "texdb/a.dat").toPath(), new byte[] {1, 2});
        return root;
    }

    @Test public void resetHandsSettingsToTheBackupThenDeletesTheRoot() throws Exception {
        File root = data(folder.getRoot());
        // a.dat still exists inside the callback, so the settings are handed over before deletion
        // starts.
        LauncherDataManager.Stats stats = LauncherDataManager.reset(folder.getRoot(), true, (settings, restore) -> {
            assertTrue(new File(root, "texdb/a.dat").exists());
            assertArrayEquals("[client]\n".getBytes(StandardCharsets.UTF_8), settings);
            assertTrue(restore);
        });
        // Two files: 9 bytes of settings plus 2 bytes of a.dat, 11 in all.
        assertEquals(2, stats.files);
        assertEquals(11, stats.bytes);
        assertFalse(root.exists());

        data(folder.getRoot());
        // With the flag false, the callback gets no settings and false.
        LauncherDataManager.reset(folder.getRoot(), false, (settings, restore) -> {
            assertNull(settings);
            assertFalse(restore);
        });
        assertFalse(root.exists());
    }

    @Test public void failedBackupOrRedirectedRootRemovesNothing() throws Exception {
        File root = data(folder.getRoot());
        // The callback's IOException propagates, and no file is removed.
        assertThrows(IOException.class, () -> LauncherDataManager.reset(folder.getRoot(), true, (settings, restore) -> {
            throw new IOException("disk full");
        }));
        assertTrue(DataPackInstaller.ready(root));

        File redirected = folder.newFolder("redirected");
        // Here gramrphud is a link to the real root. Both inspect and reset must refuse it, and
        // the target stays ready.
        Files.createSymbolicLink(new File(redirected, "gramrphud").toPath(), root.toPath());
        assertThrows(IOException.class, () -> LauncherDataManager.inspect(redirected));
        assertThrows(IOException.class, () -> LauncherDataManager.reset(redirected, false, (settings, restore) -> { }));
        assertTrue(DataPackInstaller.ready(root));
    }
}
