/*
 * Checks BootstrapHelper.downloadFile against a file: URI, so no server is involved. The copy must
 * match byte for byte, carry the requested modification time, and report strictly growing running
 * totals that end at the file size.
 */
package com.melnobex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapHelperTest {

    @TempDir
    Path dir;

    @Test
    void downloadCopiesEveryByteStampsTheTimeAndReportsRunningTotals() throws Exception {
        // 20000 bytes is enough that the hook is expected to fire more than once, as the size
        // check below requires.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Path remote = Files.write(dir.resolve("remote.zip"), content);
        // The zip folder does not exist yet, so the download has to create it.
        Path local = dir.resolve("zip/local.zip");
        List<Integer> totals = new ArrayList<>();

        BootstrapHelper.downloadFile(remote.toUri().toString(), local.toString(), 1_790_000_000_000L, totals::add);

        assertArrayEquals(content, Files.readAllBytes(local));
        assertEquals(1_790_000_000_000L, local.toFile().lastModified());
        // The last total equals the full length, 20000, so no bytes are missing from the count.
        assertEquals(content.length, totals.get(totals.size() - 1));
        assertTrue(totals.size() > 1);
        for (int i = 1; i < totals.size(); i++) {
            assertTrue(totals.get(i) > totals.get(i - 1));
        }
    }
}
