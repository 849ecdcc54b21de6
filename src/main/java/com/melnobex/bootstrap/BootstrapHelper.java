/*
 * Static file and URL helpers shared by Bootstrap and Launcher, holding no state of their own.
 * Timestamps tie them together: getLocalLastModified and getRemoteLastModified feed the update
 * decisions, and downloadFile stamps each finished copy with the remote time so a later comparison
 * finds it current.
 */
package com.melnobex.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public class BootstrapHelper {

    public static void log(String s) {
        System.out.println("Launcher @ " + new Date() + ": " + s);
    }

    public static boolean directoryExists(String where) {
        return new File(where).isDirectory();
    }

    public static boolean fileExists(String where) {
        return new File(where).isFile();
    }

    /**
     * Returns the first line, or ??? for an empty file; readAllLines decodes UTF-8, matching the
     * writer below, which overwrites any earlier content.
     */
    public static String readUpdateInProgressFile(String where) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(where));
        return lines.isEmpty() ? "???" : lines.get(0);
    }

    public static void createUpdateInProgressFile(String where, String line) throws Exception {
        try (PrintWriter pW = new PrintWriter(where, "UTF-8");) {
            pW.println(line);
        }
    }

    /**
     * A missing path gives Consts.NOT_DEFINED (-1), which callers treat as older than any remote
     * time.
     */
    public static long getLocalLastModified(String fileWithPath) {
        return new File(fileWithPath).exists() ? new File(fileWithPath).lastModified() : Consts.NOT_DEFINED;
    }

    /**
     * Parent directories are created first. The time stamp is set only after the whole transfer,
     * and on any failure the partial file is deleted before rethrowing, so a truncated copy never
     * keeps a current-looking time.
     */
    public static void downloadFile(String remote, String local, long lastModified, Consumer<Integer> updateHook) throws Exception {
        File f = new File(local);
        f.getParentFile().mkdirs();
        try (FileOutputStream fOS = new FileOutputStream(f)) {
            ZipHelper.transferStream(new URI(remote).toURL().openStream(), fOS, true, updateHook);
            f.setLastModified(lastModified);
        } catch (Exception e) {
            f.delete();
            throw e;
        }
    }

    public static boolean renameFile(String oldFile, String newFile) {
        return new File(oldFile).renameTo(new File(newFile));
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty one. A
     * dangling symbolic link reports exists() as false, hence the isSymbolicLink check. An absent
     * path is a no-op, while a failed delete throws IllegalStateException.
     */
    public static void forceDelete(String where) {
        File file = new File(where);
        if (file.exists() || Files.isSymbolicLink(Paths.get(where))) {
            if (file.isDirectory()) {
                for (String name : file.list()) {
                    forceDelete(where + "/" + name);
                }
            }
            if (!file.delete()) {
                throw new IllegalStateException("Cannot delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * URLConnection.getLastModified gives 0 when the response has no Last-Modified header.
     */
    public static long getRemoteLastModified(String urlString) throws Exception {
        URLConnection connection = new URI(urlString).toURL().openConnection();
        return connection.getLastModified();
    }

    /**
     * Content length in bytes, or -1 when the server does not send one.
     */
    public static long getRemoteSize(String urlString) throws Exception {
        URLConnection connection = new URI(urlString).toURL().openConnection();
        return connection.getContentLengthLong();
    }

    /**
     * Owner gets read, write and execute, group read and execute, others nothing; any failure,
     * including a missing path, is swallowed.
     */
    public static void setExecFlag(String path) {
        try {
            Files.setPosixFilePermissions(Path.of(path), PosixFilePermissions.fromString("rwxr-x---"));
        } catch (Exception ignored) {
            // not supported on non-POSIX file systems
        }
    }

}
