/*
 * Runs Launcher in a child JVM with install as its working folder. publish writes a one-entry zip
 * and a detached PKCS#7 signature into www, and launch points the Launcher at them through system
 * properties, passing the argument linux. The tests cover a first install, an up-to-date install
 * left alone, a newer update replacing the install, and a zip altered after signing being refused
 * and cleaned up, including giving back the earlier install.
 */
package com.melnobex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Runs the Launcher in a child JVM against a local server; the window needs a display. */
class LauncherTest {
    /**
     * Modification time in milliseconds given to the published zip; newer updates add 86_400_000
     * ms to it.
     */
    static final long SERVER_TIME = 1_790_000_000_000L;

    @TempDir
    Path install;
    @TempDir
    Path www;
    HttpServer server;

    @BeforeEach
    void startServer() {
        server = ChildJvm.serve(www);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** Puts a signed update on the server whose only file holds the given text. */
    void publish(String text, long time) throws Exception {
        Path zip = www.resolve("melnobex-routing-linux.zip");
        try (ZipOutputStream zOS = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The entry sits under melnobex-routing/, so it unpacks to install/melnobex-routing.
            zOS.putNextEntry(new ZipEntry("melnobex-routing/melnobex-routing-linux.sh"));
            zOS.write(text.getBytes());
        }
        // Signs with the same key and certificate files that PKCS7GeneratorToolTest uses.
        PKCS7GeneratorTool.generateDetachedSignature(zip.toString(), www.resolve("melnobex-routing-linux.p7s").toString(),
                PKCS7GeneratorTool.loadPrivateKey(PKCS7GeneratorToolTest.KEY, null), PKCS7GeneratorTool.loadCertificateFromFs(PKCS7GeneratorToolTest.CERT));
        // The time is set only after the zip stream has closed, so the write does not reset it.
        zip.toFile().setLastModified(time);
    }

    /** Errors are only printed, so that no dialog waits for a person. */
    int launch() throws Exception {
        // ${PLATFORM} stays literal in the URLs. With the argument linux, the tests expect the
        // -linux zip and signature to be fetched.
        return ChildJvm.run(install, List.of(
                "-Driro.launcher.remoteZip=" + ChildJvm.url(server) + "melnobex-routing-${PLATFORM}.zip",
                "-Driro.launcher.remoteSignature=" + ChildJvm.url(server) + "melnobex-routing-${PLATFORM}.p7s",
                "-Driro.launcher.displayErrors=false"),
                "com.melnobex.bootstrap.Launcher", "linux").exit();
    }

    String installed() throws Exception {
        return Files.readString(install.resolve("melnobex-routing/melnobex-routing-linux.sh"));
    }

    @Test
    void firstInstallUnpacksTheVerifiedUpdate() throws Exception {
        publish("v1", SERVER_TIME);

        assertEquals(0, launch());

        assertEquals("v1", installed());
        // The script must be executable after unpacking, since the zip entry carries no such bit.
        assertTrue(Files.isExecutable(install.resolve("melnobex-routing/melnobex-routing-linux.sh")));
        assertEquals(SERVER_TIME, install.resolve("zip/melnobex-routing-linux.zip").toFile().lastModified());
        // The update-in-progress marker must be removed once an install succeeds.
        assertFalse(Files.exists(install.resolve("update-in-progress")));
    }

    @Test
    void upToDateInstallIsLeftAloneAndALeftoverPreviousCopyDeleted() throws Exception {
        publish("v1", SERVER_TIME);
        assertEquals(0, launch());
        // The marker shows whether the folder was unpacked again, and the -previous folder is a
        // leftover the next run should delete.
        Files.writeString(install.resolve("melnobex-routing/marker"), "kept");
        Files.createDirectory(install.resolve("melnobex-routing-previous"));

        assertEquals(0, launch());

        assertTrue(Files.exists(install.resolve("melnobex-routing/marker")));
        assertFalse(Files.exists(install.resolve("melnobex-routing-previous")));
    }

    @Test
    void newerUpdateReplacesTheInstall() throws Exception {
        publish("v1", SERVER_TIME);
        assertEquals(0, launch());
        // Newer by 86_400_000 ms, so the Launcher must fetch and install it.
        publish("v2", SERVER_TIME + 86_400_000L);

        assertEquals(0, launch());

        assertEquals("v2", installed());
        assertFalse(Files.exists(install.resolve("melnobex-routing-previous")));
    }

    @Test
    void updateChangedAfterSigningIsRefusedAndCleanedUp() throws Exception {
        publish("v1", SERVER_TIME);
        // One zero byte appended after signing makes the signature no longer match the data.
        Files.write(www.resolve("melnobex-routing-linux.zip"), new byte[] {0}, StandardOpenOption.APPEND);

        assertEquals(1, launch());

        // After a refusal the downloaded zip, its signature and any unpacked folder are all
        // removed.
        assertFalse(Files.exists(install.resolve("zip/melnobex-routing-linux.zip")));
        assertFalse(Files.exists(install.resolve("zip/melnobex-routing-linux.p7s")));
        assertFalse(Files.exists(install.resolve("melnobex-routing")));
    }

    @Test
    void refusedUpdateGivesBackThePreviousInstall() throws Exception {
        publish("v1", SERVER_TIME);
        assertEquals(0, launch());
        publish("v2", SERVER_TIME + 86_400_000L);
        Files.write(www.resolve("melnobex-routing-linux.zip"), new byte[] {0}, StandardOpenOption.APPEND);

        assertEquals(1, launch());

        // The earlier v1 install is back in place, and no -previous folder remains.
        assertEquals("v1", installed());
        assertFalse(Files.exists(install.resolve("melnobex-routing-previous")));
    }
}
