/*
 * Copies streams and unpacks ZIP archives into a folder. unzip walks the archive entry by entry
 * and passes each entry's bytes to transferStream, which copies them in 8192-byte chunks until the
 * input returns -1.
 */
package com.melnobex.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

    /**
     * Copies the whole input to the output. The hook, when given, gets the running total of bytes
     * copied so far.
     */
    public static void transferStream(InputStream in, OutputStream out, boolean closeInput, Consumer<Integer> updateHook) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                total += read;
                if (updateHook != null) {
                    // The hook gets the cumulative count, not the chunk size. For 20000 bytes read
                    // in full chunks it sees 8192, 16384, then 20000.
                    updateHook.accept(total);
                }
            }
            out.flush();
        } finally {
            if (closeInput) {
                in.close();
            }
        }
    }

    public static void unzip(String zipFile, String destDir) throws Exception {
        try (ZipInputStream zIS = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = zIS.getNextEntry()) != null; ) {
                File f = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // A file entry can come before any directory entry for its folder, so the parent
                // folders are made here.
                f.getParentFile().mkdirs();
                try (FileOutputStream fOS = new FileOutputStream(f)) {
                    // closeInput is false because zIS is the whole archive, and closing it would
                    // end the loop over later entries; its reads return -1 at the end of the
                    // current entry.
                    transferStream(zIS, fOS, false, null);
                }
            }
        }
    }
}
