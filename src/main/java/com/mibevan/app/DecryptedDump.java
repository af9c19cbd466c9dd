package com.mibevan.app;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** SKELETON: to be written. */
final class DecryptedDump {
    private DecryptedDump() {}

    /** The three files of a complete dump, as the import screen names them. */
    static final String[] FILES = {"eboot.bin.elf", "Gravite.psarc", "args.txt"};

    static boolean isInstalled(Path root) {
        Path game = root.resolve("decrypted-game");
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
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure)
                    throws IOException {
                if (failure != null) {
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static void reclaimPackageStages(Path root) throws IOException { throw new UnsupportedOperationException(); }

    static void publishPackage(Path root, Path staging, BooleanSupplier cancelled,
            Consumer<String> status) throws IOException { throw new UnsupportedOperationException(); }

    static void install(InputStream zip, Path root, String expectedSha256,
            BooleanSupplier cancelled, Consumer<String> status) throws IOException {
        throw new UnsupportedOperationException();
    }
}
