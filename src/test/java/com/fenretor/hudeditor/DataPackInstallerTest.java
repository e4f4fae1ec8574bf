/*
 * Tests DataPackInstaller's install and download against real zip archives in a temporary folder
 * and against DataCdnStub serving a local folder over HTTPS. zip() builds each archive, and
 * oldData() lays down a settings-only data folder that each install call either replaces or must
 * leave untouched. Download failures are told apart by their exception messages. Progress
 * callbacks are ignored throughout.
 */
package com.fenretor.hudeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.DataCdnStub;

public class DataPackInstallerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Entries ending in "/" become empty directory entries. Every other entry holds its own name
     * as UTF-8, so a test can tell from an extracted file's content which entry produced it.
     */
    private File zip(String... names) throws IOException {
        File archive = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }

    private File oldData() throws IOException {
        // The data folder sits alone in "storage", so the failure test can count its parent's
        // entries to see whether anything was left beside it.
        File data = new File(folder.newFolder("storage"), "gramrphud");
        new File(data, "SAMP").mkdirs();
        // The content "old" is what the failure test compares against after every rejected
        // archive. The folder has no texdb folder, which each accepted archive here contains.
        Files.write(new File(data, "SAMP/settings.ini").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        return data;
    }

    @Test public void installReplacesIncompleteDataWithTheUnpackedPack() throws Exception {
        File data = oldData();
        // The pack wraps everything in a top-level gramrphud/ folder and names settings with
        // backslashes, yet it lands at data/SAMP/settings.ini. That shows the prefix is stripped
        // and backslashes act as separators.
        DataPackInstaller.install(zip("gramrphud/", "gramrphud\\SAMP\\settings.ini", "gramrphud/texdb/", "__MACOSX/x"), data, (percent, status) -> { });
        assertTrue(DataPackInstaller.ready(data));
        // The file holds the backslash entry's name, so it came from the pack and replaced "old".
        assertEquals("gramrphud\\SAMP\\settings.ini", new String(Files.readAllBytes(new File(data, "SAMP/settings.ini").toPath()), StandardCharsets.UTF_8));
    }

    @Test public void unsafeOrIncompleteArchivesLeaveOldDataInPlace() throws Exception {
        File data = oldData();
        // The five archives hold a parent-escaping path, an absolute path, a drive-letter path,
        // the same settings file with and without the top folder, and settings alone without
        // texdb. Each must throw IOException.
        String[][] archives = {{"../evil", "SAMP/settings.ini", "texdb/"}, {"/abs", "texdb/"}, {"C:/x"},
            {"SAMP/settings.ini", "gramrphud/SAMP/settings.ini", "texdb/"}, {"SAMP/settings.ini"}};
        for (String[] names : archives) {
            assertThrows(IOException.class, () -> DataPackInstaller.install(zip(names), data, (percent, status) -> { }));
        }
        assertEquals("old", new String(Files.readAllBytes(new File(data, "SAMP/settings.ini").toPath()), StandardCharsets.UTF_8));
        // One entry means no staging or backup folder survived any of the five failures.
        assertEquals(1, data.getParentFile().list().length);
        // Nothing named "evil" may appear in the temporary root, two levels above the data folder.
        assertFalse(new File(data.getParentFile().getParentFile(), "evil").exists());
    }

    @Test public void downloadChecksTransportHashAndLength() throws Exception {
        File pack = new File("target/stubs/cdn/gramrphud-32bit.zip");
        File root = folder.newFolder("cdn");
        Files.copy(pack.toPath(), new File(root, "pack.zip").toPath());
        new File(root, "empty.zip").createNewFile();
        // %064x pads to 64 hex digits. A digest starting with byte 0x0a gives "0a…", not "a…". The
        // hash is passed uppercased below, so the comparison ignores case.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pack.toPath()))));
        File part = folder.newFile();
        HttpsServer cdn = DataCdnStub.start(root);
        try {
            DataPackInstaller.download("https://cdn.launcher.example/pack.zip", hash.toUpperCase(), part, (percent, status) -> { });
            assertEquals(pack.length(), part.length());
            // Replacing the first two hex digits with "00" alters the expected digest, and the
            // download must fail on it.
            assertEquals("Data checksum mismatch", assertThrows(IOException.class, () ->
                    DataPackInstaller.download("https://cdn.launcher.example/pack.zip", "00" + hash.substring(2), part, (percent, status) -> { })).getMessage());
            // The stub sends empty.zip with Content-Length 0, and a zero-byte body is rejected as
            // incomplete.
            assertEquals("Incomplete data download", assertThrows(IOException.class, () ->
                    DataPackInstaller.download("https://cdn.launcher.example/empty.zip", "", part, (percent, status) -> { })).getMessage());
            // A missing file gets a 404 from the stub.
            assertEquals("Data server response rejected", assertThrows(IOException.class, () ->
                    DataPackInstaller.download("https://cdn.launcher.example/missing.zip", "", part, (percent, status) -> { })).getMessage());
            // Plain http is refused, whatever the file.
            assertEquals("HTTPS data link required", assertThrows(IOException.class, () ->
                    DataPackInstaller.download("http://cdn.launcher.example/pack.zip", "", part, (percent, status) -> { })).getMessage());
        } finally {
            // Stopping in finally frees port 443 for later tests that start the server again.
            cdn.stop(0);
        }
    }
}
