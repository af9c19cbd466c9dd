/*
 * STAND-IN for the first-Play build. The real build runs the offline build tools that turn the
 * game's code (decrypted-game/eboot.bin.elf) into native code for the 30 and 60 fps lanes and
 * translate its shaders; those tools can't be had here. This stand-in keeps the real bookkeeping:
 * eight reported steps, cancel and interrupt, a staging folder swapped in at the end, and a record
 * of the inputs (this app's version and the eboot's SHA-256) that find checks. The "game code" it
 * writes is a small text file derived from the eboot, and the "shaders" a few such files.
 */
package com.mibevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

final class GameBuild {
    /** The frame rates the app can launch; each gets its own game code and shader folder. */
    private static final int[] RATES = {30, 60};
    private static final String RECORD = "inputs.txt";
    private static final String CODE = "game.so";
    private static final String SHADERS = "shaders";
    /** Stand-in pacing of each step, so the progress screen and Cancel can be seen. */
    private static final long STEP_MS = 150L;

    /** One progress report; a total of 0 means the step has no measurable progress. */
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

    /** The compiled build: game code and shaders per frame rate, and the record of inputs. */
    static File directory(Context context) {
        return new File(context.getFilesDir(), "game-build");
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void run(Context context, File eboot, boolean reuseLegacy, Consumer<Progress> progress)
            throws IOException, InterruptedException {
        step(progress, 1, 0, 0, "Unpacking offline build tools");
        if (!eboot.isFile()) {
            throw new IOException("The game code is missing: " + eboot.getName()
                    + ". Import the game again.");
        }
        step(progress, 2, 0, 0, "Reading game code");
        String ebootSha = DecryptedDump.sha256(eboot.toPath());
        File build = directory(context);
        if (reuseLegacy && canReuseLegacy(context)) {
            step(progress, 8, 0, 0, "Recording build inputs");
            Files.write(new File(build, RECORD).toPath(), record(ebootSha).getBytes(UTF_8));
            return;
        }
        File staging = new File(context.getFilesDir(), "game-build-staging");
        GpuDrivers.deleteTree(staging.toPath());
        try {
            for (int i = 0; i < RATES.length; i++) {
                int fps = RATES[i];
                step(progress, 3 + i, 0, 1, "Translating game code for " + fps + " fps");
                File lane = new File(staging, Integer.toString(fps));
                if (!new File(lane, SHADERS).mkdirs()) {
                    throw new IOException("Could not create the build folder.");
                }
                Files.write(new File(lane, CODE).toPath(), ("stand-in game code, " + fps
                        + " fps, from eboot " + ebootSha + "\n").getBytes(UTF_8));
                step(progress, 3 + i, 1, 1, "Translating game code for " + fps + " fps");
            }
            int shaders = 3;
            for (int s = 0; s < shaders; s++) {
                step(progress, 5, s, shaders, "Translating shaders");
                for (int fps : RATES) {
                    Files.write(new File(staging, fps + "/" + SHADERS + "/shader" + s + ".spv")
                            .toPath(), ("stand-in shader " + s + "\n").getBytes(UTF_8));
                }
            }
            step(progress, 6, 0, 0, "Linking game code");
            step(progress, 7, 0, 0, "Checking the build");
            step(progress, 8, 0, 0, "Recording build inputs");
            Files.write(new File(staging, RECORD).toPath(), record(ebootSha).getBytes(UTF_8));
            checkCancelled();
            GpuDrivers.deleteTree(build.toPath());
            if (!staging.renameTo(build)) {
                throw new IOException("Could not put the build in place.");
            }
        } finally {
            GpuDrivers.deleteTree(staging.toPath());
        }
    }

    /**
     * Spec of the finished build for fps: {game code, shader folder}, or null when there is no
     * build for that rate or its record does not match this app and the installed eboot.
     */
    static String[] find(Context context, int fps) {
        File build = directory(context);
        File lane = new File(build, Integer.toString(fps));
        File code = new File(lane, CODE);
        File shaders = new File(lane, SHADERS);
        if (!code.isFile() || !shaders.isDirectory()) {
            return null;
        }
        try {
            String saved = new String(Files.readAllBytes(
                    new File(build, RECORD).toPath()), UTF_8);
            File eboot = installedEboot(context);
            if (!eboot.isFile() || !saved.equals(record(DecryptedDump.sha256(eboot.toPath())))) {
                return null;
            }
        } catch (IOException unreadable) {
            return null;
        }
        return new String[] {code.getAbsolutePath(), shaders.getAbsolutePath() + File.separator};
    }

    /** A build from before inputs were recorded: game code present, record absent. */
    static boolean canReuseLegacy(Context context) {
        File build = directory(context);
        return new File(build, RATES[0] + "/" + CODE).isFile()
                && !new File(build, RECORD).exists();
    }

    /** The launcher's game root: the external files dir, or internal storage without one. */
    private static File installedEboot(Context context) {
        File ext = context.getExternalFilesDir(null);
        File root = ext != null ? ext : context.getFilesDir();
        return new File(new File(root, "decrypted-game"), "eboot.bin.elf");
    }

    private static String record(String ebootSha) {
        return "app=" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")\n"
                + "eboot_sha256=" + ebootSha + "\n";
    }

    private void step(Consumer<Progress> progress, int step, int done, int total, String detail)
            throws InterruptedException {
        checkCancelled();
        progress.accept(new Progress(step, done, total, detail));
        Thread.sleep(STEP_MS);
        checkCancelled();
    }

    private void checkCancelled() throws InterruptedException {
        if (cancelled) {
            throw new CancellationException();
        }
        if (Thread.interrupted()) {
            throw new InterruptedException("The build was interrupted.");
        }
    }
}
