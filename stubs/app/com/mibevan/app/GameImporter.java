package com.mibevan.app;

import java.io.IOException;

/** SKELETON: to be written. */
final class GameImporter {
    interface Listener {
        boolean onProgress(int stage, long done, long total, String detail);
    }

    static void run(int fd, long size, String zrif, byte[] rif, byte[] vitaKeys, String outDir,
            Listener listener) throws IOException { throw new UnsupportedOperationException(); }
}
