package com.melnobex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Runs Bootstrap in a child JVM, in a temporary folder, against a local server. */
class BootstrapTest {

    @TempDir
    Path dir;
    @TempDir
    Path www;
    HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = ChildJvm.serve(www);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    ChildJvm.Result bootstrap(List<String> options, String... args) throws Exception {
        // Both properties point into the same server root, and the listing lives at its top. Extra
        // options are appended, so they also come before the main class.
        List<String> all = new ArrayList<>(List.of("-Driro.bootstrap.listing=" + ChildJvm.url(server) + "listing.txt", "-Driro.bootstrap.serverDir=" + ChildJvm.url(server)));
        all.addAll(options);
        return ChildJvm.run(dir, all, "com.melnobex.bootstrap.Bootstrap", args);
    }

    /**
     * Only bare file names are returned; Files.list throws if lib does not exist.
     */
    Set<String> lib() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("lib"))) {
            return files.map(f -> f.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void libFollowsTheListing() throws Exception {
        Files.writeString(www.resolve("listing.txt"), "a.jar\nb.txt\n");
        Files.writeString(www.resolve("a.jar"), "a").toFile().setLastModified(1_790_000_000_000L);
        Files.writeString(www.resolve("b.txt"), "b").toFile().setLastModified(1_790_000_005_000L);
        // stale.jar is not in the listing, so it shows what happens to unlisted files.
        Files.writeString(Files.createDirectory(dir.resolve("lib")).resolve("stale.jar"), "stale");

        // Under dryRun the listed files are still fetched, but the unlisted stale.jar survives, as
        // the set below requires.
        assertEquals(0, bootstrap(List.of("-Driro.bootstrap.dryRun=true")).exit());
        assertEquals(Set.of("a.jar", "b.txt", "stale.jar"), lib());
        assertEquals("b", Files.readString(dir.resolve("lib/b.txt")));
        // The local copy takes the time the server gives for b.txt, 1_790_000_005_000 ms, not the
        // download time.
        assertEquals(1_790_000_005_000L, dir.resolve("lib/b.txt").toFile().lastModified());

        // Same time as the server's copy: a second run must not download it again.
        Files.writeString(dir.resolve("lib/a.jar"), "local").toFile().setLastModified(1_790_000_000_000L);
        assertEquals(0, bootstrap(List.of()).exit());
        // Without dryRun the unlisted stale.jar is gone, while a.jar keeps its local text because
        // its time already matched.
        assertEquals(Set.of("a.jar", "b.txt"), lib());
        assertEquals("local", Files.readString(dir.resolve("lib/a.jar")));
    }

    @Test
    void listingPointingOutsideLibIsRejected() throws Exception {
        // "../x.jar" would resolve to dir/x.jar, one level above lib.
        Files.writeString(www.resolve("listing.txt"), "../x.jar\n");
        Files.writeString(www.resolve("x.jar"), "x");
        Files.writeString(Files.createDirectory(dir.resolve("lib")).resolve("kept.jar"), "kept");

        // Exit code 1, with lib untouched and nothing written beside it.
        assertEquals(1, bootstrap(List.of()).exit());
        assertEquals(Set.of("kept.jar"), lib());
        assertTrue(Files.notExists(dir.resolve("x.jar")));
    }

    @Test
    void fileMissingOnTheServerFailsEveryRunAndLeavesNothingInLib() throws Exception {
        Files.writeString(www.resolve("listing.txt"), "gone.jar\n");

        // Running twice shows a failed download leaves nothing in lib that a later run could take
        // as current.
        assertEquals(1, bootstrap(List.of()).exit());
        assertEquals(1, bootstrap(List.of()).exit());
        assertEquals(Set.of(), lib());
    }

    @Test
    void firstRunWithoutLibStartsTheMainClassFromTheDownloadedJar() throws Exception {
        Path classes = Files.createDirectory(www.resolve("classes"));
        // Compiles the named MelnobexRouting source, relative to the test's working folder, into
        // www/classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "stubs/riro/com/melnobex/rinkairouting/MelnobexRouting.java"));
        // The jar tool packs the compiled classes from the folder root, so package paths stay
        // intact.
        java.util.spi.ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "--create", "--file", www.resolve("routing.jar").toString(), "-C", classes.toString(), ".");
        Files.writeString(www.resolve("listing.txt"), "routing.jar\n");

        // Arguments after the main class are expected to reach the started program unchanged.
        ChildJvm.Result result = bootstrap(List.of("-Driro.bootstrap.startRiro=true"), "--map", "prague");

        assertEquals(0, result.exit());
        assertTrue(result.output().contains("ran with arguments [--map, prague]"), result.output());
    }
}
