/*
 * STAND-IN for the native package decrypter, which turns the user's PKG, its license (zRIF text
 * or a work.bin / .rif) and the Vita key bundle into the decrypted game files; it can't be had
 * here. This stand-in takes a ZIP holding eboot.bin.elf, Gravite.psarc and args.txt at its root as
 * the package. It keeps the decrypter's contract: it reads the package through the caller's file
 * descriptor (through /proc/self/fd, which leaves that descriptor with the caller), needs a
 * license and keys, reports stage 1 (reading the package) and 2 (writing the game files) with
 * byte counts and stage 3 at the end, and stops when the listener asks to cancel.
 */
package com.mibevan.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class GameImporter {
    /** Progress of one stage; answering true cancels the import. */
    interface Listener {
        boolean onProgress(int stage, long done, long total, String detail);
    }

    private GameImporter() {}

    /** Writes the three game files of the package behind fd (size bytes long) into outDir. */
    static void run(int fd, long size, String zrif, byte[] rif, byte[] vitaKeys, String outDir,
            Listener listener) throws IOException {
        if (zrif == null && rif == null) {
            throw new IOException("No license was given for the package.");
        }
        if (vitaKeys == null || vitaKeys.length == 0) {
            throw new IOException("No Vita keys were given for the package.");
        }
        Path out = Paths.get(outDir);
        Path copy = Files.createTempFile(out, "package-", ".tmp");
        try {
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = Files.newInputStream(Paths.get("/proc/self/fd/" + fd));
                 OutputStream output = Files.newOutputStream(copy)) {
                long done = 0;
                while (done < size) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, size - done));
                    if (read == -1) {
                        throw new IOException("The package ended early.");
                    }
                    output.write(buffer, 0, read);
                    done += read;
                    report(listener, 1, done, size, "Reading package");
                }
            }
            try (ZipFile zip = new ZipFile(copy.toFile())) {
                ZipEntry[] entries = new ZipEntry[DecryptedDump.FILES.length];
                long total = 0;
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = zip.getEntry(DecryptedDump.FILES[i]);
                    if (entries[i] == null) {
                        throw new IOException("The package holds no " + DecryptedDump.FILES[i]
                                + ". It is not the supported game.");
                    }
                    total += entries[i].getSize();
                }
                long done = 0;
                for (ZipEntry entry : entries) {
                    try (InputStream input = zip.getInputStream(entry);
                         OutputStream output = Files.newOutputStream(out.resolve(entry.getName()))) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                            done += read;
                            report(listener, 2, done, total, entry.getName());
                        }
                    }
                }
            } catch (ZipException unreadable) {
                throw new IOException("The package could not be read.", unreadable);
            }
            report(listener, 3, 0, 0, "");
        } finally {
            Files.deleteIfExists(copy);
        }
    }

    private static void report(Listener listener, int stage, long done, long total, String detail) {
        if (listener.onProgress(stage, done, total, detail)) {
            throw new CancellationException();
        }
    }
}
