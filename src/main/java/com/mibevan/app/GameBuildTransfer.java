package com.mibevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Export and import of the compiled build (GameBuild's build folder: the game code and shaders
 * of each frame rate and the record of inputs) as a ZIP. Game data, saves and GPU drivers live
 * elsewhere and are not part of it.
 *
 * <p>The ZIP's first entry is a manifest naming this app's build version and, per file, its path
 * relative to the build folder, its size and its SHA-256. An import is unpacked into a staging
 * folder beside the build folder and only swapped in when every file matches the manifest, so a
 * refused or cancelled import leaves the earlier build as it was.
 */
final class GameBuildTransfer {
    private static final String MANIFEST = "compiled-build-manifest.txt";
    private static final String FORMAT = "compiled build 1";

    private GameBuildTransfer() {}

    /** One manifest line: a file of the build, its size and SHA-256. */
    private static final class Item {
        final String path;
        final long size;
        final String sha256;

        Item(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * Writes the whole build folder to output as a ZIP: the manifest first, then every file.
     * The files are hashed in a first pass so the manifest can lead. output is left open.
     */
    static void exportBuild(Context context, OutputStream output, BooleanSupplier cancelled,
            Consumer<String> progress) throws IOException {
        File build = GameBuild.directory(context);
        List<String> paths = new ArrayList<>();
        listFiles(build, "", paths);
        if (paths.isEmpty()) {
            throw new IOException("There is no compiled build to export. "
                    + "Press Play once to build the game, then export it.");
        }
        Collections.sort(paths);
        int total = paths.size();
        StringBuilder manifest = new StringBuilder(FORMAT + "\n" + appLine() + "\n");
        byte[] buffer = new byte[65536];
        for (int i = 0; i < total; i++) {
            progress.accept("Checking " + (i + 1) + " of " + total + " files");
            File file = new File(build, paths.get(i));
            MessageDigest digest = GpuDrivers.sha256();
            long size;
            try (InputStream in = new FileInputStream(file)) {
                size = copy(in, null, digest, buffer, cancelled);
            }
            manifest.append(GpuDrivers.hex(digest.digest())).append(' ').append(size).append(' ')
                    .append(paths.get(i)).append('\n');
        }

        ZipOutputStream zip = new ZipOutputStream(output);
        zip.putNextEntry(new ZipEntry(MANIFEST));
        zip.write(manifest.toString().getBytes(UTF_8));
        zip.closeEntry();
        for (int i = 0; i < total; i++) {
            checkCancelled(cancelled);
            progress.accept("Exporting " + (i + 1) + " of " + total + " files");
            zip.putNextEntry(new ZipEntry(paths.get(i)));
            try (InputStream in = new FileInputStream(new File(build, paths.get(i)))) {
                copy(in, zip, null, buffer, cancelled);
            }
            zip.closeEntry();
        }
        zip.finish();
        output.flush();
    }

    /**
     * Reads an exported ZIP into a staging folder beside the build folder, checks it against its
     * manifest and this app's build version, then puts it in place of the build folder. On a
     * cancel or any refusal the staging folder is removed and the earlier build kept.
     */
    static void importBuild(Context context, InputStream input, BooleanSupplier cancelled,
            Consumer<String> progress) throws IOException {
        File build = GameBuild.directory(context);
        File staging = new File(build.getParentFile(), build.getName() + "-import");
        File previous = new File(build.getParentFile(), build.getName() + "-previous");
        GpuDrivers.deleteTree(staging.toPath());
        try {
            if (!staging.mkdirs()) {
                throw new IOException("Could not create the import folder.");
            }
            String root = staging.getCanonicalPath() + File.separator;
            Map<String, Item> listed = null;
            Map<String, Item> found = new HashMap<>();
            byte[] buffer = new byte[65536];
            ZipInputStream zip = new ZipInputStream(input);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                checkCancelled(cancelled);
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals(MANIFEST)) {
                    listed = readManifest(zip);
                    continue;
                }
                File target = new File(staging, name);
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("The ZIP holds a file that would be written outside "
                            + "the build folder: " + name + ". Choose an unmodified export.");
                }
                if (listed != null && !listed.containsKey(name)) {
                    throw new IOException(notListed(name));
                }
                progress.accept(listed != null
                        ? "Importing " + (found.size() + 1) + " of " + listed.size() + " files"
                        : "Importing " + (found.size() + 1) + " files");
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create the import folder.");
                }
                MessageDigest digest = GpuDrivers.sha256();
                long size;
                try (OutputStream out = new FileOutputStream(target)) {
                    size = copy(zip, out, digest, buffer, cancelled);
                }
                found.put(name, new Item(name, size, GpuDrivers.hex(digest.digest())));
            }
            if (listed == null) {
                throw new IOException("This ZIP has no compiled build manifest. Choose a ZIP "
                        + "made with Export compiled build ZIP.");
            }
            progress.accept("Checking files");
            for (Item want : listed.values()) {
                Item got = found.get(want.path);
                if (got == null) {
                    throw new IOException("The ZIP is incomplete: " + want.path
                            + " is missing. Export the build again.");
                }
                if (got.size != want.size || !got.sha256.equals(want.sha256)) {
                    throw new IOException("The file " + want.path + " in the ZIP is damaged: "
                            + "its " + (got.size != want.size ? "size" : "SHA-256")
                            + " does not match the manifest. Export the build again.");
                }
            }
            for (String name : found.keySet()) {
                if (!listed.containsKey(name)) {
                    throw new IOException(notListed(name));
                }
            }
            checkCancelled(cancelled);
            progress.accept("Putting the build in place");
            GpuDrivers.deleteTree(previous.toPath());
            if (build.exists() && !build.renameTo(previous)) {
                throw new IOException("Could not replace the compiled build.");
            }
            if (!staging.renameTo(build)) {
                //noinspection ResultOfMethodCallIgnored
                previous.renameTo(build);
                throw new IOException("Could not put the compiled build in place.");
            }
            GpuDrivers.deleteTree(previous.toPath());
        } finally {
            GpuDrivers.deleteTree(staging.toPath());
        }
    }

    /**
     * Parses the manifest and refuses one from another build version. Every other line is
     * "sha256 size path".
     */
    private static Map<String, Item> readManifest(InputStream zip) throws IOException {
        String[] lines = new String(readAll(zip), UTF_8).split("\n");
        if (lines.length < 2 || !lines[0].equals(FORMAT) || !lines[1].startsWith("app=")) {
            throw new IOException("The ZIP's compiled build manifest is unreadable. Choose a ZIP "
                    + "made with Export compiled build ZIP.");
        }
        if (!lines[1].equals(appLine())) {
            throw new IOException("This compiled build was made by app version "
                    + lines[1].substring("app=".length()) + ", but this app is version "
                    + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + "). "
                    + "Export the build again from this version, or press Play to build it here.");
        }
        Map<String, Item> items = new HashMap<>();
        for (int i = 2; i < lines.length; i++) {
            String[] parts = lines[i].split(" ", 3);
            try {
                items.put(parts[2], new Item(parts[2], Long.parseLong(parts[1]), parts[0]));
            } catch (RuntimeException bad) {
                throw new IOException("The ZIP's compiled build manifest is unreadable. Choose a "
                        + "ZIP made with Export compiled build ZIP.");
            }
        }
        return items;
    }

    private static String notListed(String name) {
        return "The ZIP holds a file its manifest does not list: " + name
                + ". Choose an unmodified export.";
    }

    private static String appLine() {
        return "app=" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /** Adds the path of every file under dir, relative to the build folder, with '/' between. */
    private static void listFiles(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, prefix + child.getName() + "/", out);
            } else {
                out.add(prefix + child.getName());
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Reads in to its end, writing to out and hashing into digest where either is given, and
     * polls cancelled for every buffer. Returns the number of bytes read.
     */
    private static long copy(InputStream in, OutputStream out, MessageDigest digest,
            byte[] buffer, BooleanSupplier cancelled) throws IOException {
        long size = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            checkCancelled(cancelled);
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
            if (out != null) {
                out.write(buffer, 0, read);
            }
            size += read;
        }
        return size;
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }
}
