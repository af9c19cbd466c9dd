package com.mibevan.app;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** SKELETON: to be written. */
final class DecryptedDump {
    private DecryptedDump() {}

    static boolean isInstalled(Path root) { throw new UnsupportedOperationException(); }

    static void remove(Path dir) throws IOException { throw new UnsupportedOperationException(); }

    static void reclaimPackageStages(Path root) throws IOException { throw new UnsupportedOperationException(); }

    static void publishPackage(Path root, Path staging, BooleanSupplier cancelled,
            Consumer<String> status) throws IOException { throw new UnsupportedOperationException(); }

    static void install(InputStream zip, Path root, String expectedSha256,
            BooleanSupplier cancelled, Consumer<String> status) throws IOException {
        throw new UnsupportedOperationException();
    }
}
