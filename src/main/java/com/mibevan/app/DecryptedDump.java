package com.mibevan.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The decrypted game data under the game root: root/decrypted-game holds eboot.bin.elf,
 * Gravite.psarc and args.txt. A new dump is gathered in a folder beside it and moved into place
 * whole, so a half-written dump never counts as installed.
 */
final class DecryptedDump {
    private static final String GAME = "decrypted-game";

    private DecryptedDump() {}

    /** The three files of a complete dump, as the import screen names them. */
    static final String[] FILES = {"eboot.bin.elf", "Gravite.psarc", "args.txt"};

    static boolean isInstalled(Path root) {
        Path game = root.resolve(GAME);
        for (String name : FILES) {
            Path file = game.resolve(name);
            try {
                if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                    return false;
                }
            } catch (IOException unreadable) {
                return false;
            }
        }
        return true;
    }

    /** Deletes dir and all in it; a missing dir is no error. */
    static void remove(Path dir) throws IOException {
        GpuDrivers.deleteTree(dir);
    }

    /**
     * Deletes the pkg-import-* staging folders that an interrupted package import left in root.
     * The caller holds PACKAGE_BUSY, so none of them belongs to a running import.
     */
    static void reclaimPackageStages(Path root) throws IOException {
        try (DirectoryStream<Path> stages = Files.newDirectoryStream(root, "pkg-import-*")) {
            for (Path stage : stages) {
                remove(stage);
            }
        }
    }

    /**
     * Publishes the three files that the package importer wrote into staging as
     * root/decrypted-game. The new dump is gathered in staging/decrypted-game and moved into
     * place; an earlier dump is moved into staging first, so it goes when the caller removes
     * staging.
     */
    static void publishPackage(Path root, Path staging, BooleanSupplier cancelled,
            Consumer<String> status) throws IOException {
        checkCancelled(cancelled);
        status.accept("Checking game files...");
        requireComplete(staging, "The package");
        Path next = Files.createDirectory(staging.resolve(GAME));
        for (String name : FILES) {
            Files.move(staging.resolve(name), next.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        }
        swapIn(root, staging, cancelled, status);
    }

    /**
     * Installs a decrypted dump ZIP: the three files at its root or together in one folder. Only
     * those files are unpacked, into a temporary folder in root; eboot.bin.elf must have
     * expectedSha256. The temporary folder goes on every path, with an earlier dump in it once the
     * new one is in place.
     */
    static void install(InputStream zip, Path root, String expectedSha256,
            BooleanSupplier cancelled, Consumer<String> status) throws IOException {
        Path work = Files.createTempDirectory(root, "dump-import-");
        try {
            Path unpacked = Files.createDirectory(work.resolve("unpacked"));
            ZipInputStream entries = new ZipInputStream(zip);
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = entries.getNextEntry()) != null) {
                checkCancelled(cancelled);
                String name = entry.getName();
                Path target = unpacked.resolve(name).normalize();
                if (!target.startsWith(unpacked)) {
                    throw new IOException("The ZIP holds \"" + name + "\", which points outside "
                            + "its folder. Choose a ZIP of the decrypted game folder.");
                }
                // Only the three files at the top or one folder down are unpacked.
                Path relative = unpacked.relativize(target);
                if (entry.isDirectory() || relative.getNameCount() > 2
                        || !Arrays.asList(FILES).contains(relative.getFileName().toString())) {
                    continue;
                }
                status.accept("Unpacking " + name + "...");
                Files.createDirectories(target.getParent());
                try (OutputStream output = Files.newOutputStream(target)) {
                    int read;
                    while ((read = entries.read(buffer)) != -1) {
                        checkCancelled(cancelled);
                        output.write(buffer, 0, read);
                    }
                }
            }
            Path next = findDump(unpacked);
            status.accept("Checking eboot.bin.elf...");
            String actual = sha256(next.resolve(FILES[0]));
            if (!actual.equals(expectedSha256)) {
                throw new IOException("eboot.bin.elf does not match the supported game "
                        + "(SHA-256 " + actual + ", expected " + expectedSha256 + "). "
                        + "Only PCSA00011 version 01.01 is supported.");
            }
            Files.move(next, work.resolve(GAME), StandardCopyOption.ATOMIC_MOVE);
            swapIn(root, work, cancelled, status);
        } finally {
            remove(work);
        }
    }

    /** The folder where the unpacked ZIP keeps eboot.bin.elf: its top or one folder down. */
    private static Path findDump(Path unpacked) throws IOException {
        Path folder = unpacked;
        if (!Files.exists(unpacked.resolve(FILES[0]))) {
            try (DirectoryStream<Path> folders = Files.newDirectoryStream(unpacked,
                    path -> Files.exists(path.resolve(FILES[0])))) {
                Iterator<Path> found = folders.iterator();
                folder = found.hasNext() ? found.next() : unpacked;
            }
        }
        requireComplete(folder, "The ZIP");
        return folder;
    }

    /** Throws with the missing file's name unless folder holds the three files, non-empty. */
    private static void requireComplete(Path folder, String source) throws IOException {
        for (String name : FILES) {
            Path file = folder.resolve(name);
            if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                throw new IOException(source + " has no " + name + ". The game needs "
                        + String.join(", ", FILES) + " together.");
            }
        }
    }

    /**
     * Moves work/decrypted-game into place as root/decrypted-game. The last cancel poll comes
     * before anything moves; an earlier dump is moved into work first and back when the new one
     * can't be moved in, so no moment shows a half-written dump.
     */
    private static void swapIn(Path root, Path work, BooleanSupplier cancelled,
            Consumer<String> status) throws IOException {
        checkCancelled(cancelled);
        status.accept("Installing game files...");
        Path game = root.resolve(GAME);
        Path previous = work.resolve("previous-game");
        boolean hadPrevious = Files.exists(game, LinkOption.NOFOLLOW_LINKS);
        if (hadPrevious) {
            Files.move(game, previous, StandardCopyOption.ATOMIC_MOVE);
        }
        try {
            Files.move(work.resolve(GAME), game, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            if (hadPrevious) {
                Files.move(previous, game, StandardCopyOption.ATOMIC_MOVE);
            }
            throw failure;
        }
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /** Lowercase hex SHA-256 of a file. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest = GpuDrivers.sha256();
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return GpuDrivers.hex(digest.digest());
    }
}
