package com.mibevan.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/** SKELETON: to be written. */
final class GameBuild {
    static final class Progress {
        final int step;
        final int done;
        final int total;
        final String detail;

        Progress(int step, int done, int total, String detail) {
            this.step = step;
            this.done = done;
            this.total = total;
            this.detail = detail;
        }
    }

    private volatile boolean cancelled;

    void run(Context context, File eboot, boolean reuseLegacy, Consumer<Progress> progress)
            throws IOException, InterruptedException { throw new UnsupportedOperationException(); }

    void cancel() { cancelled = true; }

    boolean isCancelled() { return cancelled; }

    static String[] find(Context context, int fps) { throw new UnsupportedOperationException(); }

    static boolean canReuseLegacy(Context context) { throw new UnsupportedOperationException(); }
}
