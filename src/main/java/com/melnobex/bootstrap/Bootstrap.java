/*
 * Keeps a local jar directory in step with a server-side listing, then can start an application
 * from those jars. process runs a fixed order: grabListing fills fileList from the listing URL,
 * checkListing rejects names that would resolve outside localDir, removeFilesNotInListing deletes
 * top-level local files the listing no longer names, and updateFiles downloads each listed file
 * whose server copy has a newer Last-Modified time. fileList is shared state, so the other three
 * steps must run after grabListing. Any exception ends the JVM with status 1 before the optional
 * start step.
 */
package com.melnobex.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Class that manages the update process and download of required jars.
 * Each jar is downloaded in a non-versioned form. If a jar is already present on the local disk
 * and the local copy is not older (last modified) than the remote one, it is not downloaded.
 */
public class Bootstrap {

    Config config;
    /**
     * Passed unchanged to the started class's main method.
     */
    String[] args;

    /**
     * Null until grabListing runs; then holds one entry per listing line, as a fixed-size list
     * backed by the split array.
     */
    List<String> fileList;

    /**
     * An unset or empty property falls back to the default, and each boolean flag is enabled only
     * by the text true, in any letter case.
     */
    static class Config {

        String mainClass = "com.melnobex.rinkairouting.MelnobexRouting"; //trigger after update

        String listing = Launcher.getSystemProperty("riro.bootstrap.listing", "https://www.vendor.example/@test/listing.txt"); //what to download
        /**
         * File names are appended to serverDir and localDir by plain concatenation, so both values
         * need their trailing slash.
         */
        String serverDir = Launcher.getSystemProperty("riro.bootstrap.serverDir", "https://www.vendor.example/@test/"); //from where we are downloading

        String localDir = "lib/"; //where to download the jars
        boolean dryRun = "true".equalsIgnoreCase(Launcher.getSystemProperty("riro.bootstrap.dryRun", "false")); //if true, does not delete files from local when not found on server
        boolean startRiro = "true".equalsIgnoreCase(Launcher.getSystemProperty("riro.bootstrap.startRiro", "false")); //once update is done, start RiRo

        boolean displayErrors = "true".equalsIgnoreCase(Launcher.getSystemProperty("riro.bootstrap.displayErrors", "false"));

        @Override
        public String toString() {
            return "\n listing=" + listing
                    + "\n serverDir=" + serverDir
                    + "\n localDir=" + localDir
                    + "\n dryRun=" + dryRun
                    + "\n startRiro=" + startRiro
                    + "\n mainClass=" + mainClass
                    + "\n displayErrors=" + displayErrors;
        }
    }

    public Bootstrap(String[] args) {
        this.args = args;
        this.config = new Config();
    }

    /**
     * Reads the whole response as text. An HTTP error status surfaces as an IOException from
     * getInputStream, and process turns it into exit status 1.
     */
    void grabListing() throws Exception {
        debug("grabListing() from " + config.listing);
        URL url = new URI(config.listing).toURL();
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        String listing = readStream(con.getInputStream());
        log("got listing from " + config.listing + ":\n" + listing);
        // readStream ends every line with a newline and split drops trailing empty strings, so no
        // empty last entry appears; readLine already strips a carriage return, so CRLF listings
        // still yield clean names.
        fileList = Arrays.asList(listing.split("\n"));
    }

    /**
     * Compares modification times in milliseconds. A missing local file gives Consts.NOT_DEFINED
     * (-1), so against a remote time of 1000 it is downloaded, while a local time of 1000 or more
     * counts as current. downloadFile stamps the new copy with the remote time, so the next run
     * sees equal values and skips it.
     */
    void downloadFileIfNewer(String fileName) throws Exception {
        long local = BootstrapHelper.getLocalLastModified(config.localDir + fileName);
        long remote = BootstrapHelper.getRemoteLastModified(config.serverDir + fileName);

        if (remote == Consts.NOT_DEFINED) {
            return;
        }

        if (local >= remote) {
            log("  up to date");
        } else {
            log(" download new version....");
            BootstrapHelper.downloadFile(config.serverDir + fileName, config.localDir + fileName, remote, null);
        }
    }

    int revIndexOf(String path, char needle, int startIdx) {
        for (int i = startIdx; i >= 0; i--) {
            char c = path.charAt(i);
            if (c == needle) {
                return i;
            }
        }
        return -1;
    }

    public static void debug(String s) {
    }

    public static void log(String s) {
    }

    /**
     * Decodes with the platform default charset and closes the stream through the reader; an
     * IOException is rethrown unchecked so callers need not declare it.
     */
    private static String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String nextLine = "";
            while ((nextLine = reader.readLine()) != null) {
                sb.append(nextLine + "\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sb.toString();
    }

    /**
     * Must run before any delete or download uses the names. Path.startsWith compares whole name
     * elements, so lib2/x is not counted as inside lib, and normalize resolves inner dot-dot
     * segments: a/../../x.jar ends one level above localDir and is rejected.
     */
    void checkListing() {
        log("checkListing()");
        Path base = new File(config.localDir).toPath().toAbsolutePath().normalize();
        for (String name : fileList) {
            // Checks the raw text as well, so such names fail even where concatenation would keep
            // them inside localDir, as lib//x does.
            if (name.startsWith("/") || name.startsWith("..")) {
                throw new IllegalArgumentException(name);
            }
            Path target = new File(config.localDir + name).toPath().toAbsolutePath().normalize();
            if (!target.startsWith(base)) {
                throw new IllegalArgumentException(name);
            }
        }
    }

    /**
     * mkdirs runs first so localDir exists before listFiles is called. Only regular files directly
     * in localDir are checked, and a file is kept when its bare name equals a listing entry
     * exactly; subdirectories are never touched.
     */
    private void removeFilesNotInListing() {
        log("removeFilesNotInListing() config.dest:" + config.localDir);
        new File(config.localDir).mkdirs();
        for (File f : new File(config.localDir).listFiles()) {
            if (f.isFile()) {
                if (!fileList.contains(f.getName())) {
                    removeFile(f);
                }
            }
        }
    }

    private void removeFile(File f) {
        if (!config.dryRun) {
            log("  removing file:" + f);
            f.delete();
        } else {
            log("  removing file skipped coz DRYRUN:" + f);
        }
    }

    /**
     * Files are handled one at a time in listing order; the first failing download throws and
     * leaves the remaining entries unchecked.
     */
    private void updateFiles() throws Exception {
        log("updateFiles()");

        for (String fileName : fileList) {
            downloadFileIfNewer(fileName);
        }
    }

    /**
     * Loads every .jar directly in localDir, listed or not, into a new URLClassLoader whose parent
     * is the system class loader. It is set as the context loader so lookups through the thread's
     * context loader also see the jars.
     */
    private void startRiro() {
        try {
            List<URL> jars = new ArrayList<>();
            for (File f : new File(config.localDir).listFiles()) {
                if (f.getName().endsWith(".jar")) {
                    jars.add(f.getCanonicalFile().toURL());
                }
            }
            URL[] urls = new URL[jars.size()];
            for (int i = 0; i < jars.size(); i++) {
                log("adding jar to cp:" + jars.get(i));
                urls[i] = jars.get(i);
            }
            URLClassLoader classLoader = new URLClassLoader(urls);
            Thread.currentThread().setContextClassLoader(classLoader);

            Class<?> clazz = classLoader.loadClass(config.mainClass);
            Method mainMethod = clazz.getMethod("main", String[].class);
            // The array is cast to Object so it arrives as the single String[] argument instead of
            // being spread as varargs; main is static, hence the null target.
            mainMethod.invoke(null, (Object) args);
        } catch (Exception e) {
            // Start failures are only printed, so process still returns normally.
            e.printStackTrace();
        }
    }

    public void process() {
        try {
            //List available jars on the server
            grabListing();

            //Reject listed files pointing outside of the local directory
            checkListing();

            //Delete local files not in server's listing
            removeFilesNotInListing();

            //Update local files
            updateFiles();

        } catch (Exception e) {
            e.printStackTrace();
            if (config.displayErrors) {
                JOptionPane.showMessageDialog(null, "RiRo Update failed:\n" + e.getClass().getSimpleName() + ":" + e.getMessage(), ";(", JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }

        // Reached only when all four steps finished without exception.
        if (config.startRiro) {
            startRiro();
        }
    }

    public static void main(String[] args) throws Exception {
        new Bootstrap(args).process();
    }
}
