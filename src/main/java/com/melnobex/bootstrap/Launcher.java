/*
 * Checks whether the installed application is older than the server's platform-specific zip and,
 * if so, replaces it. process first honours a lock file left by an earlier or concurrent update,
 * then compares the remote zip's Last-Modified time with the local zip's. When an update is needed
 * it moves the install directory aside and calls doUpdate, which downloads the zip and its
 * detached PKCS7 signature, verifies them against a bundled certificate valid today, unzips and
 * sets exec flags. On failure doUpdate restores the moved directory, and process ends the JVM with
 * status 0 or 1.
 */
package com.melnobex.bootstrap;

import java.io.File;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * What does the launcher do:
 * - checks if riro is up to date
 * - if not, it fetches the update zip and its signature, verifies it and unzips it
 */
public class Launcher {

    /**
     * The constructor fills this object's platform placeholders before any other use.
     */
    Config config = new Config();

    Launcher(String platform) {
        config.setPlatform(platform);
    }

    /**
     * Unset and empty both yield the default, so a property cannot override a setting with an
     * empty value.
     */
    public static String getSystemProperty(String name, String defaultValue){
        final String retVal = System.getProperty(name);
        if(retVal==null||retVal.isEmpty()){
            return defaultValue;
        } else {
            return retVal;
        }
    }

    static class Config {

        String riroJava = "";

        /**
         * Classpath resource paths; getCertificateForToday reads the two eight-digit yyyyMMdd
         * numbers in each name as the first and last day of validity.
         */
        List<String> publicCertificates = List.of("/certificates/melnobex-20260901-20991231.crt");
        /**
         * The four zip and signature locations may contain ${PLATFORM}, replaced in setPlatform;
         * an override without the placeholder is used as given.
         */
        String localZip = getSystemProperty("riro.launcher.localZip", "./zip/melnobex-routing-${PLATFORM}.zip");
        String localSignature = getSystemProperty("riro.launcher.localSignature", "./zip/melnobex-routing-${PLATFORM}.p7s");
        String remoteZip = getSystemProperty("riro.launcher.remoteZip", "https://www.vendor.example/melnobex-routing/melnobex-routing-${PLATFORM}.zip");
        String remoteSignature = getSystemProperty("riro.launcher.remoteSignature", "https://www.vendor.example/melnobex-routing/melnobex-routing-${PLATFORM}.p7s");

        /**
         * riroInstalled is the directory moved aside before an update, rebuilt by unzipping into
         * riroInstall, and the base for exec paths; riroInstalledPrevious holds the old copy
         * meanwhile.
         */
        String riroInstall = "./";
        String riroInstalled = riroInstall + "melnobex-routing/";
        String riroInstalledPrevious = riroInstall + "melnobex-routing-previous/";
        /**
         * Lock file holding the user name of the account running an update.
         */
        String updateInProgress = "./update-in-progress";

        /**
         * Comma-separated paths relative to riroInstalled for several platforms; entries missing
         * on this one fail inside setExecFlag without any error.
         */
        String execs = getSystemProperty("riro.launcher.execs", "melnobex-routing-mac.sh,run/mac/melnobex-routing-mac.sh,melnobex-routing-mac-aarch64.sh,run/mac-aarch64/melnobex-routing-mac-aarch64.sh,jre/Contents/Home/bin/java,jre/Contents/Home/lib/jspawnhelper,melnobex-routing-linux.sh,run/linux/melnobex-routing-linux.sh,jre/bin/java,jre/lib/jspawnhelper");

        /**
         * Unlike Bootstrap, error dialogs default to on here.
         */
        boolean displayErrors = "true".equalsIgnoreCase(getSystemProperty("riro.launcher.displayErrors", "true"));

        /**
         * Known platform keys are linux, mac, mac-aarch64 and win; both mac keys share one bundled
         * java path.
         */
        void setPlatform(String platform) {
            riroJava = riroInstalled + Map.of("linux", "jre/bin/java", "mac", "jre/Contents/Home/bin/java", "mac-aarch64", "jre/Contents/Home/bin/java", "win", "jre/bin/java.exe").get(platform);
            localZip = localZip.replace("${PLATFORM}", platform);
            remoteZip = remoteZip.replace("${PLATFORM}", platform);
            localSignature = localSignature.replace("${PLATFORM}", platform);
            remoteSignature = remoteSignature.replace("${PLATFORM}", platform);
        }
    }

    private String getUserAccountName() {
        return System.getProperty("user.name");
    }

    /**
     * Today is a fixed-width yyyyMMdd integer, so integer order matches date order. Among
     * certificates whose range includes today, the one with the latest start day wins; equal start
     * days keep the later list entry, since put overwrites. Names not matching the pattern are
     * ignored, and an empty string means none is valid.
     */
    private String getCertificateForToday() throws Exception {
        int today = Integer.parseInt(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        HashMap<Integer, String> hmDateFromCertificate = new HashMap<>();
        for (String certificate : config.publicCertificates) {
            Matcher matcher = Pattern.compile(".*melnobex-(\\d{8})-(\\d{8})\\.crt").matcher(certificate);
            if (matcher.matches()) {
                int dateFrom = Integer.parseInt(matcher.group(1)), dateTo = Integer.parseInt(matcher.group(2));
                if (dateFrom <= today && today <= dateTo) {
                    hmDateFromCertificate.put(dateFrom, certificate);
                }
            }
        }
        return hmDateFromCertificate.entrySet().stream().max(Comparator.comparingInt(Map.Entry::getKey)).map(Map.Entry::getValue).orElse("");
    }

    /**
     * The lock file is written first and removed in finally, so other launchers see it during the
     * update and it disappears whether the update succeeds or fails.
     */
    public void doUpdate(long lastModified) throws Exception {
        try {
            BootstrapHelper.log("Updating:");

            BootstrapHelper.log("--> creating lock file " + config.updateInProgress);
            BootstrapHelper.createUpdateInProgressFile(config.updateInProgress, getUserAccountName());

            if (!LauncherFxUi.isShown) {
                LauncherFxUi.show();
            }

            LauncherFxUi.setOperation(Consts.OPERATION_GETTING_CERTIFICATE_FOR_UPDATE_VERIFICATION);
            BootstrapHelper.log("--> getting certificate for update verification");
            String certificate = getCertificateForToday();
            // Stops before any download when no bundled certificate is valid today.
            if(certificate.isEmpty()){
                throw new Exception(MessageFormat.format(
                        LauncherFxUi.getResourceString("certificate-for-update-verification-not-found"),
                        Consts.APPLICATION_NAME));
            }

            LauncherFxUi.setOperation(Consts.OPERATION_DELETING_OLD_UPDATE);
            BootstrapHelper.log("--> deleting local zip");
            new File(config.localZip).delete();

            LauncherFxUi.setOperation(Consts.OPERATION_DELETING_OLD_SIGNATURE);
            BootstrapHelper.log("--> deleting local signature");
            new File(config.localSignature).delete();

            LauncherFxUi.setOperation(Consts.OPERATION_DOWNLOADING_NEW_UPDATE);
            BootstrapHelper.log("--> downloading " + config.remoteZip + " to " + config.localZip);
            // Held as a double so x / total in the progress hook is a floating-point fraction of
            // the content length.
            double total = BootstrapHelper.getRemoteSize(config.remoteZip);
            // Zip and signature both get the remote zip's time stamp, so the next process run
            // finds remote <= local and skips the update.
            BootstrapHelper.downloadFile(config.remoteZip, config.localZip, lastModified, x -> LauncherFxUi.setProgress(x / total));

            LauncherFxUi.setOperation(Consts.OPERATION_DOWNLOADING_NEW_SIGNATURE);
            BootstrapHelper.log("--> downloading " + config.remoteSignature + " to " + config.localSignature);
            BootstrapHelper.downloadFile(config.remoteSignature, config.localSignature, lastModified, null);

            LauncherFxUi.setOperation(Consts.OPERATION_VERIFYING_SIGNATURE);
            BootstrapHelper.log("--> verifying signature using " + certificate);
            // Runs before unzipping, so an exception here means nothing has been extracted.
            PKCS7Verifier.verifyDetachedSignature(config.localZip, config.localSignature, PKCS7Verifier.loadCertificateFromResource(getCertificateForToday()));

            LauncherFxUi.setOperation(Consts.OPERATION_INSTALLING_NEW_UPDATE);
            BootstrapHelper.log("--> unzipping");
            ZipHelper.unzip(config.localZip, config.riroInstall);

            BootstrapHelper.log("--> setting exec permissions");
            for (String exec : config.execs.split(",")) {
                BootstrapHelper.setExecFlag(config.riroInstalled + exec);
            }
        } catch (Exception e) {
            // Deleting the local zip makes the next run see Consts.NOT_DEFINED and retry. The
            // install directory is removed and the moved copy renamed back; when process did not
            // move anything aside, that rename returns false and its result is ignored.
            BootstrapHelper.log("--> cleaning up after exception");
            BootstrapHelper.forceDelete(config.localZip);
            BootstrapHelper.forceDelete(config.localSignature);
            BootstrapHelper.forceDelete(config.riroInstalled);
            BootstrapHelper.renameFile(config.riroInstalledPrevious, config.riroInstalled);
            throw e;
        } finally {
            BootstrapHelper.log("--> deleting lock file " + config.updateInProgress);
            BootstrapHelper.forceDelete(config.updateInProgress);
        }
    }

    /**
     * exitStatus is an IntegerProperty rather than a local int because the dialog callback lambda
     * must change it, and a lambda cannot assign a captured local.
     */
    public void process() {
        BootstrapHelper.log("Starting " + Consts.APPLICATION_NAME + " " + Consts.APPLICATION_VERSION);
        IntegerProperty exitStatus = new SimpleIntegerProperty(0);

        try {
            // A lock from the same account gets a confirmation dialog whose callback sets status
            // 1; one from another account shows an error with that account's name and sets status
            // 1.
            if (BootstrapHelper.fileExists(config.updateInProgress)) {
                if (BootstrapHelper.readUpdateInProgressFile(config.updateInProgress).equals(getUserAccountName())) {
                    LauncherFxUi.show();
                    LauncherFxUi.showConfirmationDialog(
                            LauncherFxUi.getResourceString("update-in-progress-by-myself"),
                            null,
                            () -> exitStatus.set(1)
                    );
                } else {
                    exitStatus.set(1);
                    LauncherFxUi.show();
                    LauncherFxUi.showErrorDialog(
                            MessageFormat.format(
                                    LauncherFxUi.getResourceString("update-in-progress"),
                                    BootstrapHelper.readUpdateInProgressFile(config.updateInProgress)
                            )
                    );
                }
            }

            if (exitStatus.get() == 0) {
                // Left over from an interrupted update; removed so the rename below has a free
                // target.
                if (BootstrapHelper.directoryExists(config.riroInstalledPrevious)) {
                    BootstrapHelper.log("Deleting " + config.riroInstalledPrevious);
                    BootstrapHelper.forceDelete(config.riroInstalledPrevious);
                }

                BootstrapHelper.log("Checking if update is needed:");
                long remoteLastModified = BootstrapHelper.getRemoteLastModified(config.remoteZip);
                BootstrapHelper.log("--> server file: " + config.remoteZip + ", timestamp: " + new Date(remoteLastModified));
                long localLastModified = BootstrapHelper.getLocalLastModified(config.localZip);
                BootstrapHelper.log(localLastModified == Consts.NOT_DEFINED ? ("--> local file " + config.localZip + " does not exist.") : ("--> local file: " + config.localZip + ", timestamp: " + new Date(localLastModified)));

                // An update is needed when the install directory is missing, the local zip is
                // missing, or the remote zip is newer: remote 2000 with local 1500 updates, remote
                // 1500 with local 1500 does not.
                if (BootstrapHelper.directoryExists(config.riroInstalled)) {
                    if (localLastModified != Consts.NOT_DEFINED && remoteLastModified <= localLastModified) {
                        BootstrapHelper.log("--> update is not needed");
                    } else {
                        BootstrapHelper.log("--> update is needed");
                        BootstrapHelper.log("--> renaming " + config.riroInstalled + " to " +  config.riroInstalledPrevious);
                        // If the install cannot be moved aside, the update is skipped and the
                        // current install kept.
                        if (!BootstrapHelper.renameFile(config.riroInstalled, config.riroInstalledPrevious)) {
                            BootstrapHelper.log("--> skipping update, because " + config.riroInstalled + " cannot be renamed");
                        } else {
                            doUpdate(remoteLastModified);
                            // Reached only after doUpdate returned normally; on failure its catch
                            // has already restored the old directory.
                            BootstrapHelper.log("--> deleting " + config.riroInstalledPrevious);
                            BootstrapHelper.forceDelete(config.riroInstalledPrevious);
                        }
                    }
                } else {
                    BootstrapHelper.log("--> update is needed");
                    doUpdate(remoteLastModified);
                }

                BootstrapHelper.log("Launching the RiRo");
            }
        } catch (Exception e) {
            // Any failure, including the exception doUpdate rethrows, ends with status 1.
            exitStatus.set(1);
            if(config.displayErrors) {
                if (!LauncherFxUi.isShown) {
                    LauncherFxUi.show();
                }
                LauncherFxUi.showErrorDialog(e.getMessage());
            }
            e.printStackTrace();
        }

        System.exit(exitStatus.get());
    }

    /**
     * The first argument is the platform key for setPlatform; calling without arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        new Launcher(args[0]).process();
    }
}
