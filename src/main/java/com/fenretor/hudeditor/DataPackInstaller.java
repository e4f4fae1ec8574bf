/*
 * Downloads a game-data archive over HTTPS while hashing it, then unpacks it into a fresh staging
 * folder beside the target and swaps that folder into place only once it holds the marker paths
 * that ready() checks for. download() writes into a caller-supplied file and reports 0–80 percent;
 * install() reads that archive and reports 82–100, so a caller runs them in that order, typically
 * on a worker thread that can be interrupted to cancel. Every archive name passes through
 * entryPath() and a canonical-path check before any byte is written, and the finally block deletes
 * any staging folder left behind.
 */
package com.fenretor.hudeditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DataPackInstaller {
    /**
     * Callback shared by both phases, which together keep percent within 0–100 and pass a short
     * status line.
     */
    public interface Progress {
        void update(int percent, String status);
    }

    /**
     * A 10 GiB cap on the raw archive, enforced against the announced Content-Length and again
     * against the bytes actually read.
     */
    private static final long MAX_DOWNLOAD = 10L * 1024L * 1024L * 1024L;

    /**
     * A 16 GiB cap on the sum of all unpacked entries, counted from decompressed bytes rather than
     * from sizes the archive claims.
     */
    private static final long MAX_EXPANDED = 16L * 1024L * 1024L * 1024L;

    private DataPackInstaller() {
    }

    /**
     * Data counts as installed only when both marker paths exist; install() uses this on the
     * target to skip work and on the stage to validate the archive.
     */
    public static boolean ready(File data) {
        return new File(data, "SAMP/settings.ini").isFile()
            && new File(data, "texdb").isDirectory();
    }

    /**
     * Streams the body into part and computes its SHA-256 in the same pass, throwing on any
     * transport, size, length or hash problem; part may keep partial bytes after a failure.
     */
    public static void download(String address, String sha256, File part, Progress progress)
        throws Exception {
        URL source = new URL(address);
        if (!"https".equalsIgnoreCase(source.getProtocol())) {
            throw new IOException("HTTPS data link required");
        }
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Requesting no content encoding keeps Content-Length equal to the bytes read, which the
        // completeness check below relies on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            connection.connect();
            // The protocol is checked again after connecting because the final URL can differ from
            // the requested one once redirects are followed.
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())
                || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Data server response rejected");
            }
            long length = -1L;
            try {
                // A missing header reaches parseLong as null, and both that and an unparsable
                // value throw, so length stays -1, meaning unknown.
                length = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (Exception ignored) {
            }
            if (length > MAX_DOWNLOAD) throw new IOException("Data archive too large");
            InputStream input = connection.getInputStream();
            try (OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                long last = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Interrupting the thread aborts between chunks with InterruptedIOException.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException();
                    total += read;
                    if (total > MAX_DOWNLOAD) throw new IOException("Data archive too large");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // Limits callbacks to one per 250 ms, and last starts at 0 so the first chunk
                    // always reports. For example, 50 MiB of a 100 MiB body gives 50*80/100 = 40
                    // percent; with an unknown length the bar stays at 10.
                    if (now - last > 250) {
                        last = now;
                        int percent = length > 0 ? (int)Math.min(80, total * 80 / length) : 10;
                        progress.update(percent, String.format(Locale.US, "%.1f / %.1f MB",
                            total / 1048576.0, length > 0 ? length / 1048576.0 : 0.0));
                    }
                }
                // An empty body always fails, as does a body shorter or longer than a known
                // Content-Length.
                if (total == 0 || length >= 0 && total != length) {
                    throw new IOException("Incomplete data download");
                }
            } finally {
                if (input != null) input.close();
            }
            StringBuilder actual = new StringBuilder();
            // Builds lowercase hex, masking each byte to 0–255 so negative bytes don't
            // sign-extend; the expected value is compared case-insensitively, and a null or empty
            // one skips the comparison.
            for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b & 0xff));
            if (sha256 != null && !sha256.isEmpty()
                && !sha256.equalsIgnoreCase(actual.toString())) throw new IOException("Data checksum mismatch");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Turns an entry name into a relative path inside the stage, or "" for an entry to skip.
     * Backslashes become slashes first, so Windows-style names face the same checks. NUL, absolute
     * and drive-letter names and any "." or ".." segment throw. Example:
     * "gramrphud\SAMP\settings.ini" becomes "SAMP/settings.ini".
     */
    static String entryPath(String entryName) throws IOException {
        String name = entryName.replace('\\', '/');
        if (name.indexOf(0) >= 0
            || name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw new IOException("Unsafe archive path");
        }
        // Strips one leading top folder with exactly this 10-character name, so archives packed
        // with or without it unpack to the same layout.
        if (name.startsWith("gramrphud/")) name = name.substring(10);
        if (name.equals("gramrphud")) return "";
        for (String part : name.split("/")) {
            if (part.equals("..") || part.equals(".")) {
                throw new IOException("Unsafe archive path");
            }
        }
        return name;
    }

    /**
     * Replaces data only after the whole archive has unpacked into the stage and passed ready();
     * if data is already complete the archive is never opened.
     */
    public static void install(File archive, File data, Progress progress) throws Exception {
        if (ready(data)) return;
        File parent = data.getCanonicalFile().getParentFile();
        if (parent == null || !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Data storage unavailable");
        }
        // Placing the stage in the same parent keeps the final renameTo within one directory, and
        // the random suffix keeps it from colliding with another stage.
        File stage = new File(parent, ".gramrphud-stage-" + UUID.randomUUID());
        if (!stage.mkdir()) throw new IOException("Cannot create data staging folder");
        // The trailing separator makes the prefix test reject sibling folders whose names merely
        // begin with the stage name.
        String stageRoot = stage.getCanonicalPath() + File.separator;
        HashSet<String> claimed = new HashSet<>();
        long total = 0;
        int entries = 0;
        try {
            try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)))) {
                byte[] buffer = new byte[65536];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Counts every entry, including skipped ones, against the 100000 limit.
                    if (++entries > 100000) throw new IOException("Too many archive entries");
                    String path = entryPath(entry.getName());
                    // The top folder's own entry and macOS resource-fork entries are drained and
                    // ignored.
                    if (path.isEmpty() || path.startsWith("__MACOSX/")) {
                        zip.closeEntry();
                        continue;
                    }
                    File output = new File(stage, path);
                    String canonical = output.getCanonicalPath();
                    // A second check after entryPath(): the resolved file must lie under the stage
                    // root. The claimed set makes a second entry for the same path fail rather
                    // than overwrite the first.
                    if (!canonical.startsWith(stageRoot) || !claimed.add(canonical)) {
                        throw new IOException("Unsafe or duplicate archive path");
                    }
                    if (entry.isDirectory()) {
                        if (!output.isDirectory() && !output.mkdirs()) {
                            throw new IOException("Cannot create data directory");
                        }
                    } else {
                        // Parent folders are created on demand because an archive need not list
                        // directory entries before their files.
                        File directory = output.getParentFile();
                        if (!directory.isDirectory() && !directory.mkdirs()) {
                            throw new IOException("Cannot create data directory");
                        }
                        try (OutputStream file = new BufferedOutputStream(
                            new FileOutputStream(output))) {
                            for (int read; (read = zip.read(buffer)) != -1; ) {
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException();
                                }
                                // total accumulates across all entries, so the cap limits the
                                // whole expansion rather than each file.
                                total += read;
                                if (total > MAX_EXPANDED) {
                                    throw new IOException("Expanded data too large");
                                }
                                file.write(buffer, 0, read);
                            }
                        }
                    }
                    zip.closeEntry();
                    // Reports every 20 entries. For example, 2000 entries give 82 + 10 = 92
                    // percent, and from 3200 entries on the value stays at 98.
                    if (entries % 20 == 0) {
                        progress.update(Math.min(98, 82 + entries / 200),
                            "Installing: " + entries + " files");
                    }
                }
            }
            // Checks the stage with the same markers as the target, so an archive lacking them
            // never displaces existing data.
            if (!ready(stage)) throw new IOException("Not a complete gramrphud data pack");
            File old = null;
            if (data.exists()) {
                old = new File(parent, "gramrphud.backup-" + UUID.randomUUID());
                // Existing data is renamed aside under a random backup name rather than deleted,
                // so it can be put back if activation fails.
                if (!data.renameTo(old)) throw new IOException("Cannot preserve existing data");
            }
            if (!stage.renameTo(data)) {
                // Put the previous data back before reporting the failure
                if (old != null && !old.renameTo(data)) {
                    throw new IOException("Install failed; preserved data remains in " + old.getName());
                }
                throw new IOException("Cannot activate data pack");
            }
            progress.update(100, "Ready");
        } finally {
            // After a successful rename the stage path no longer exists, so cleanup runs only when
            // installation stopped early.
            if (stage.exists()) removeStage(stage, stage.getCanonicalPath());
        }
    }

    /**
     * Deletes a tree children-first and throws on any path whose canonical form lies outside root,
     * so a link inside the stage is never followed out. A failed delete is ignored and leaves that
     * entry behind.
     */
    private static void removeStage(File value, String root) throws IOException {
        String canonical = value.getCanonicalPath();
        if (!canonical.equals(root) && !canonical.startsWith(root + File.separator)) {
            throw new IOException("Invalid staging cleanup");
        }
        if (value.isDirectory()) {
            File[] children = value.listFiles();
            if (children != null) {
                for (File child : children) removeStage(child, root);
            }
        }
        value.delete();
    }
}
