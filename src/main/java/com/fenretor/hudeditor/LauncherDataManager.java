/*
 * Manages the gramrphud game-data folder under a given parent: it sizes the folder, wipes it after
 * optionally passing settings.ini to a backup callback, and finds or deletes the two
 * download-cache archives. Each public call resolves the root through checkedRoot() and walks it
 * with collect(). Both refuse any path whose canonical form differs from its absolute form, so
 * links are rejected rather than followed. reset() checks each path again just before deleting it,
 * because the tree can change between the walk and the deletion.
 */
package com.fenretor.hudeditor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LauncherDataManager {
    /**
     * Gets the settings bytes before anything is deleted; settings is null when preservation is
     * off or the file is missing. Throwing here aborts the reset with nothing removed.
     */
    public interface Backup {
        void save(byte[] settings, boolean restore) throws IOException;
    }

    /**
     * files counts regular files only and bytes sums their lengths; directories are walked but not
     * counted.
     */
    public static final class Stats {
        public int files;

        public long bytes;
    }

    private LauncherDataManager() {
    }

    /**
     * False only when data is ready and a reset was requested; every other combination allows a
     * download.
     */
    public static boolean downloadAllowed(boolean ready, boolean reset) {
        return !ready || !reset;
    }

    private static File checkedRoot(File parent) throws IOException {
        parent = parent.getCanonicalFile();
        File root = new File(parent, "gramrphud");
        // If the canonical path differs from the absolute one, some component is a link, and the
        // root is refused.
        if (!root.getCanonicalFile().equals(root.getAbsoluteFile())) {
            throw new IOException("Game-data root is redirected");
        }
        return root;
    }

    /**
     * Depth-first walk that appends each entry after its children, so out lists files before their
     * folders and can be deleted front to back. Example: root/SAMP/settings.ini is added, then
     * root/SAMP, then root.
     */
    private static void collect(File value, File root, List<File> out, Stats stats, int depth)
        throws IOException {
        String expected = value.getAbsolutePath();
        String canonical = value.getCanonicalPath();
        String rootPath = root.getAbsolutePath();
        if (!canonical.equals(expected)
            || (!canonical.equals(rootPath) && !canonical.startsWith(rootPath + File.separator))) {
            throw new IOException("Redirected game-data path");
        }
        // Stops runaway trees: nesting deeper than 64 levels or more than 250000 collected entries
        // throws.
        if (depth > 64 || out.size() > 250000) {
            throw new IOException("Unexpected data tree size");
        }
        if (value.isDirectory()) {
            File[] children = value.listFiles();
            if (children == null) {
                throw new IOException("Cannot inspect game data");
            }
            for (File child : children) collect(child, root, out, stats, depth + 1);
        } else if (value.isFile()) {
            stats.bytes += value.length();
            stats.files++;
        } else {
            // Anything that is neither a regular file nor a directory aborts the walk.
            throw new IOException("Unsupported game-data entry");
        }
        out.add(value);
    }

    public static Stats inspect(File parent) throws IOException {
        File root = checkedRoot(parent);
        Stats stats = new Stats();
        if (root.exists()) collect(root, root, new ArrayList<File>(), stats, 0);
        return stats;
    }

    private static byte[] readSettings(File settings) throws IOException {
        // The size is checked before reading and again during the read, since the file can grow
        // after length() is taken; both checks use the same 256 KiB limit.
        if (settings.length() > 256L * 1024L) {
            throw new IOException("Settings file unexpectedly large");
        }
        try (InputStream input = new FileInputStream(settings);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (bytes.size() + read > 256 * 1024) {
                    throw new IOException("Settings file unexpectedly large");
                }
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    public static Stats reset(File parent, boolean preserveSettings, Backup backup)
        throws IOException {
        File root = checkedRoot(parent);
        Stats stats = new Stats();
        ArrayList<File> tree = new ArrayList<>();
        // The whole tree is collected and checked before the backup call and any deletion, so a
        // bad entry anywhere fails with nothing removed.
        if (root.exists()) collect(root, root, tree, stats, 0);
        File settings = new File(root, "SAMP/settings.ini");
        byte[] preservedSettings = preserveSettings && settings.isFile()
            ? readSettings(settings) : null;
        // Called even when nothing is preserved, with restore equal to the request flag, so the
        // backup side always learns the mode.
        backup.save(preservedSettings, preserveSettings);
        for (File value : tree) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Reset interrupted");
            }
            String canonical = value.getCanonicalPath();
            String rootPath = root.getAbsolutePath();
            if (!canonical.equals(value.getAbsolutePath())
                || (!canonical.equals(rootPath) && !canonical.startsWith(rootPath + File.separator))) {
                throw new IOException("Data path changed during reset");
            }
            // Entries already gone are skipped. Deleting in collect order empties each folder
            // before the folder itself is removed.
            if (value.exists() && !value.delete()) {
                throw new IOException("Cannot remove game-data entry");
            }
        }
        // The returned stats describe what existed before the reset.
        return stats;
    }

    /**
     * Lists existing cache archives under each root and skips null roots. A file is listed once
     * even when two roots resolve to the same folder, and a redirected or non-file cache entry
     * throws.
     */
    private static List<File> cacheFiles(List<File> roots) throws IOException {
        ArrayList<File> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (File root : roots) {
            if (root == null) continue;
            root = root.getCanonicalFile();
            for (String name : new String[] {"gramrphud-32bit.zip.part", "gramrphud-32bit.zip"}) {
                File cache = new File(root, name);
                if (!cache.getCanonicalFile().equals(cache.getAbsoluteFile())) {
                    throw new IOException("Redirected download cache");
                }
                if (cache.exists() && !cache.isFile()) {
                    throw new IOException("Unexpected cache entry");
                }
                if (cache.exists() && seen.add(cache.getAbsolutePath())) result.add(cache);
            }
        }
        return result;
    }

    public static long cacheBytes(List<File> roots) throws IOException {
        long total = 0;
        for (File cache : cacheFiles(roots)) total += cache.length();
        return total;
    }

    /**
     * Returns the bytes freed. It stops at the first failed delete, and deletions made before that
     * stay done.
     */
    public static long clearDownloadCache(List<File> roots) throws IOException {
        long total = 0;
        for (File cache : cacheFiles(roots)) {
            long size = cache.length();
            if (!cache.delete()) throw new IOException("Cannot clear download cache");
            total += size;
        }
        return total;
    }
}
