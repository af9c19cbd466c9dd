/*
 * Installs GPU driver packages from ZIP archives, either from a caller-supplied stream or from a
 * pinned release download, and reloads them later with the same checks. Each archive is copied to
 * a temporary file while its SHA-256 is computed, and that lowercase hex digest becomes the
 * package id and directory name. The root meta.json in the ZIP and the library it names are then
 * validated and extracted into a temporary directory, which is moved into place under a class-wide
 * lock. Every copy is size-capped and polls the thread's interrupt flag, so interrupting the
 * thread cancels a long install.
 */
package com.mibevan.app;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Verifies and stores GPU driver packages in metadata schema v1.
 *
 * <p>A {@link Driver} is a snapshot of the package files that passed validation.
 * Install replaces the complete package only after ZIP entry handling and metadata validation have finished.</p>
 */
final class GpuDrivers {
    /**
     * First request of the download; fetchTurnipR2 follows each redirect from here by hand and
     * checks it against a fixed host list.
     */
    private static final String TURNIP_URL = "https://github.com/example-maintainer/Adreno-Tools-Drivers/releases/download/"
            + "v39/Turnip_v27.0.0-R2.zip";
    /**
     * Expected lowercase hex SHA-256 of the downloaded ZIP. Because ids are archive digests, this
     * is also the id under which the package is stored and looked up.
     */
    private static final String TURNIP_SHA256 =
            "8d30be022582d0c03b1918c019540491d00439e14e9e5e1359fe0bb19004f781";

    private static final String META = "meta.json";
    /**
     * Byte cap for meta.json, which is 64 KiB: a 65,536-byte file passes, and one more byte fails.
     */
    private static final int MAX_META = 65536;
    /**
     * Byte cap of 64 MiB (64 × 1024 × 1024), applied separately to the incoming ZIP and to the
     * extracted library.
     */
    private static final int MAX_DRIVER = 67_108_864;
    /**
     * Package ids are exactly 64 lowercase hex characters, the form hex produces for a SHA-256
     * digest. Temporary names such as archive-….tmp or install-… never match.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{64}");
    /**
     * No slash is allowed, so the library must sit at the ZIP root and directly inside the package
     * directory.
     */
    private static final Pattern LIBRARY = Pattern.compile("[A-Za-z0-9._-]+\\.so");

    private GpuDrivers() {}

    /** True only on 64-bit ARM processes that ship both hook libraries needed for custom drivers. */
    static boolean supportsCustomDrivers(Context context) {
        // Both checks are needed: a 32-bit process on a 64-bit ARM device passes the ABI test but
        // fails is64Bit.
        if (!android.os.Process.is64Bit() || !Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a")) {
            return false;
        }
        File nativeLibraries = new File(context.getApplicationInfo().nativeLibraryDir);
        return new File(nativeLibraries, "libhook_impl.so").isFile()
                && new File(nativeLibraries, "libmain_hook.so").isFile();
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), "gpu-drivers");
    }

    /** Package directory for the given driver id. */
    static File directory(Context context, String id) {
        return new File(root(context), id);
    }

    /** Installed packages that still pass metadata and ELF header validation, sorted by label. */
    static List<Driver> list(Context context) {
        List<Driver> drivers = new ArrayList<>();
        // This is null when the drivers directory has not been created yet, which yields an empty
        // list.
        String[] names = root(context).list();
        if (names != null) {
            for (String name : names) {
                // Leftover temporary entries and damaged packages come back null here and are
                // skipped.
                Driver driver = find(context, name);
                if (driver != null) {
                    drivers.add(driver);
                }
            }
        }
        // Labels that are equal ignoring case are ordered by id, so the order stays stable across
        // calls.
        drivers.sort(Comparator.comparing(Driver::label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(driver -> driver.id));
        return drivers;
    }

    /** Validates one installed package by its lowercase SHA-256 id; null when missing or invalid. */
    static Driver find(Context context, String id) {
        // Only a 64-character hex id is accepted, so the lookup stays one level inside the drivers
        // directory and skips temporary files.
        if (id == null || !ID.matcher(id).matches()) {
            return null;
        }
        Path directory = directory(context, id).toPath();
        Path metadata = directory.resolve(META);
        // With NOFOLLOW_LINKS, a symbolic link in place of the directory or meta.json counts as
        // missing.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try (var input = Files.newInputStream(metadata)) {
            // Schema, UTF-8, minApi and libraryName failures all raise IOException here and turn
            // into null below.
            Driver driver = readMetadata(id, metadataBytes(input));
            Path library = directory.resolve(driver.libraryName);
            // The size is checked before the header is read, matching the cap enforced at install
            // time.
            if (!Files.isRegularFile(library, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(library) > MAX_DRIVER) {
                return null;
            }
            validateLibrary(library);
            return driver;
        } catch (IOException ignored) {
            // Every validation failure surfaces as IOException, so callers see only null.
            return null;
        }
    }

    /**
     * No expected digest is given, so any archive that passes validation is accepted and its
     * digest becomes its id. The stream is read to its end but not closed here.
     */
    static Driver install(Context context, InputStream archive) throws IOException {
        return stage(context, archive, null);
    }

    /** Downloads the pinned Turnip v27 R2 release; an existing valid copy skips the network. */
    static Driver fetchTurnipR2(Context context) throws IOException {
        // A valid package already stored under the pinned digest means this exact archive is
        // installed.
        Driver existing = find(context, TURNIP_SHA256);
        if (existing != null) {
            return existing;
        }

        URL url = new URL(TURNIP_URL);
        // redirects counts hops already followed; the check below allows five, so at most six
        // requests are made.
        for (int redirects = 0; ; redirects++) {
            // Checked before each request, so cancellation takes effect between redirect hops.
            checkCancelled();
            HttpsURLConnection connection;
            try {
                connection = (HttpsURLConnection) url.openConnection();
            } catch (IOException e) {
                throw fetchError("open the connection", e);
            }
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Redirects are followed manually so that each Location can be checked against the
                // allowed hosts before it is requested.
                connection.setInstanceFollowRedirects(false);

                final int status;
                try {
                    status = connection.getResponseCode();
                } catch (IOException e) {
                    throw fetchError("contact GitHub", e);
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    final InputStream archive;
                    try {
                        archive = connection.getInputStream();
                    } catch (IOException e) {
                        throw fetchError("open the download", e);
                    }
                    // The response stream is closed after stage returns or throws; the finally
                    // below then disconnects.
                    try (archive) {
                        // The wrapper turns read failures, including timeouts, into short "Could
                        // not read the download" messages. copyBounded calls read(byte[]), which
                        // FilterInputStream routes to this override.
                        return stage(context, new FilterInputStream(archive) {
                            @Override
                            public int read(byte[] buffer, int offset, int length) throws IOException {
                                try {
                                    return in.read(buffer, offset, length);
                                } catch (IOException e) {
                                    throw fetchError("read the download", e);
                                }
                            }
                        }, TURNIP_SHA256);
                    }
                }
                // Only 301, 302, 303, 307 and 308 lead to another hop; any other non-200 status
                // fails.
                if (status != HttpURLConnection.HTTP_MOVED_PERM
                        && status != HttpURLConnection.HTTP_MOVED_TEMP
                        && status != HttpURLConnection.HTTP_SEE_OTHER
                        && status != 307 && status != 308) {
                    throw new IOException("GitHub returned HTTP " + status + '.');
                }
                if (redirects == 5) {
                    throw new IOException("GitHub sent too many redirects.");
                }

                String location = connection.getHeaderField("Location");
                if (location == null || location.isEmpty()) {
                    throw new IOException("GitHub redirect has no destination.");
                }
                try {
                    // Resolving against the current URL also accepts relative Location values,
                    // such as a bare path on the same host.
                    url = new URL(url, location);
                } catch (MalformedURLException e) {
                    throw new IOException("GitHub sent an invalid redirect.");
                }
                String host = url.getHost();
                // The next hop must use HTTPS, carry no user info, use the default or 443 port,
                // and go to one of the three listed hosts.
                if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                        || (url.getPort() != -1 && url.getPort() != 443)
                        || !("github.com".equalsIgnoreCase(host)
                        || "release-assets.githubusercontent.com".equalsIgnoreCase(host)
                        || "objects.githubusercontent.com".equalsIgnoreCase(host))) {
                    throw new IOException("GitHub redirected outside the approved HTTPS asset hosts.");
                }
            } finally {
                // Runs after each hop, whether it ended in a return, a throw or a redirect.
                connection.disconnect();
            }
        }
    }

    /**
     * Only the exception's class name is kept, as in "Could not contact GitHub
     * (UnknownHostException)."; the original message and cause are dropped.
     */
    private static IOException fetchError(String action, IOException e) {
        return new IOException("Could not " + action + " (" + e.getClass().getSimpleName() + ").");
    }

    /** Stages one ZIP under the drivers directory and atomically publishes a complete package. */
    private static Driver stage(Context context, InputStream archive, String expectedSha) throws IOException {
        // Temporary files live in the same directory as the final packages, so the later
        // ATOMIC_MOVE stays on one file system.
        Path driversDirectory = Files.createDirectories(root(context).toPath());
        Path archiveTemp = Files.createTempFile(driversDirectory, "archive-", ".tmp");
        Path packageTemp = null;
        try {
            MessageDigest digest = sha256();
            // The digest is computed during the copy, so the archive is never read twice for
            // hashing.
            try (OutputStream output = new DigestOutputStream(Files.newOutputStream(archiveTemp), digest)) {
                copyBounded(archive, output, MAX_DRIVER, "Driver ZIP exceeds 64 MiB.");
            }
            String id = hex(digest.digest());
            // Only fetchTurnipR2 passes an expected digest; install passes null and skips this
            // check.
            if (expectedSha != null && !expectedSha.equals(id)) {
                throw new IOException("Turnip v27 R2 ZIP does not match the pinned SHA-256.");
            }
            // The same digest means the same archive bytes, so a valid package is returned without
            // extracting; the finally still deletes the temporary archive.
            Driver existing = find(context, id);
            if (existing != null) {
                return existing;
            }

            Driver driver;
            // ZipFile needs a file on disk, which is why the stream was staged to archiveTemp
            // first.
            try (ZipFile zip = new ZipFile(archiveTemp.toFile())) {
                ZipEntry entry = requiredEntry(zip, META);
                byte[] metadata;
                try (InputStream input = zip.getInputStream(entry)) {
                    metadata = metadataBytes(input);
                }
                driver = readMetadata(id, metadata);
                // The library name comes from the validated metadata and must match exactly one
                // root entry.
                ZipEntry libraryEntry = requiredEntry(zip, driver.libraryName);

                packageTemp = Files.createTempDirectory(driversDirectory, "install-");
                Path library = packageTemp.resolve(driver.libraryName);
                try (InputStream input = zip.getInputStream(libraryEntry);
                     OutputStream output = Files.newOutputStream(library)) {
                    copyBounded(input, output, MAX_DRIVER, "Driver library exceeds 64 MiB.");
                }
                // The header is checked before meta.json is written, so the staged package only
                // gains metadata once its library has passed.
                validateLibrary(library);
                Files.write(packageTemp.resolve(META), metadata);
            }
            // On success, publish moves packageTemp away, so deleteTree below finds nothing and
            // returns. On failure, deleteTree removes the partial directory.
            return publish(context, packageTemp, driver);
        } finally {
            try {
                // The nested finally still attempts to delete the package directory if deleting
                // the archive throws.
                Files.deleteIfExists(archiveTemp);
            } finally {
                if (packageTemp != null) {
                    deleteTree(packageTemp);
                }
            }
        }
    }

    /**
     * synchronized stops two installs of the same archive from racing: the second sees the first's
     * package through find and returns it.
     */
    private static synchronized Driver publish(Context context, Path packageTemp, Driver driver) throws IOException {
        checkCancelled();
        Driver existing = find(context, driver.id);
        if (existing != null) {
            return existing;
        }
        checkCancelled();
        Path destination = directory(context, driver.id).toPath();
        // A directory that exists but failed find, such as a damaged package, is removed so the
        // move has no target in the way.
        deleteTree(destination);
        // With ATOMIC_MOVE, find sees either no package directory or a complete one.
        Files.move(packageTemp, destination, StandardCopyOption.ATOMIC_MOVE);
        return driver;
    }

    /** Finds the single entry with exactly this name; a missing or duplicated entry is an error. */
    private static ZipEntry requiredEntry(ZipFile zip, String name) throws IOException {
        // Every entry is scanned, rather than one looked up by name, so duplicate names are
        // rejected instead of one being picked silently.
        ZipEntry result = null;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // The match is exact, so an entry like lib/x.so does not satisfy x.so.
            if (name.equals(entry.getName())) {
                if (result != null) {
                    throw new IOException("ZIP contains duplicate " + name + " entries.");
                }
                result = entry;
            }
        }
        if (result == null) {
            throw new IOException("ZIP is missing root entry " + name + '.');
        }
        return result;
    }

    /** Copies the metadata entry under a byte budget so malformed packages never grow memory without limit. */
    private static byte[] metadataBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyBounded(input, output, MAX_META, META + " exceeds 64 KiB.");
        return output.toByteArray();
    }

    /** Requires every schema v1 field, a root library filename and a minApi this device meets. */
    private static Driver readMetadata(String id, byte[] metadataBytes) throws IOException {
        String text;
        try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid bytes
            // raise CharacterCodingException.
            text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(metadataBytes)).toString();
        } catch (CharacterCodingException e) {
            throw new IOException(META + " is not valid UTF-8.");
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // nextClean returns 0 only at end of input, so trailing content such as a second
            // object in "{} {}" is rejected.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
                throw new IOException(META + " must contain one JSON object.");
            }
            JSONObject metadata = (JSONObject) value;
            long schema = integer(metadata, "schemaVersion");
            if (schema != 1) {
                throw new IOException("Unsupported driver metadata schemaVersion (expected 1).");
            }
            String name = string(metadata, "name");
            String driverVersion = string(metadata, "driverVersion");
            long minApi = integer(metadata, "minApi");
            // For example, minApi 30 on an API 29 device fails, and zero or negative values fail
            // too. This bound also makes the later int cast exact.
            if (minApi <= 0 || minApi > Build.VERSION.SDK_INT) {
                throw new IOException("Driver minApi " + minApi + " is not supported on Android API "
                        + Build.VERSION.SDK_INT + '.');
            }
            String library = string(metadata, "libraryName");
            if (!LIBRARY.matcher(library).matches()) {
                throw new IOException("libraryName must be a root .so filename.");
            }
            return new Driver(id, name, driverVersion, (int) minApi, library);
        } catch (JSONException e) {
            throw new IOException(META + " contains malformed JSON.");
        }
    }

    private static long integer(JSONObject metadata, String name) throws IOException {
        Object value = metadata.opt(name);
        // Only whole JSON numbers parsed as Integer or Long pass; a value like 1.5 or the string
        // "1" fails.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException(META + " requires an integer " + name + '.');
        }
        return ((Number) value).longValue();
    }

    private static String string(JSONObject metadata, String name) throws IOException {
        Object value = metadata.opt(name);
        // Whitespace-only values are rejected, but an accepted value keeps any surrounding
        // whitespace.
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new IOException(META + " requires a nonempty " + name + '.');
        }
        return (String) value;
    }

    /** Checks the ELF header for a little-endian 64-bit AArch64 shared object. */
    private static void validateLibrary(Path library) throws IOException {
        // 64 bytes is the size of an ELF64 header, and little-endian order matches how its fields
        // are read below.
        ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        try (InputStream input = Files.newInputStream(library)) {
            // read may return fewer bytes than asked, so the loop keeps reading. A file shorter
            // than 64 bytes leaves space remaining, which fails the check below.
            while (header.hasRemaining()) {
                int read = input.read(header.array(), header.position(), header.remaining());
                if (read < 0) {
                    break;
                }
                header.position(header.position() + read);
            }
        }
        // These are the standard ELF fields: magic 7f 'E' 'L' 'F' read as a little-endian int,
        // class 2 for 64-bit, data 1 for little-endian, version 1, e_type 3 for a shared object,
        // e_machine 183 for AArch64, and e_version 1.
        if (header.hasRemaining()
                || header.getInt(0) != 0x464c457f
                || header.get(4) != 2
                || header.get(5) != 1
                || header.get(6) != 1
                || header.getShort(16) != 3
                || header.getShort(18) != 183
                || header.getInt(20) != 1) {
            throw new IOException("Driver library is not a little-endian ELF64 AArch64 shared object.");
        }
    }

    private static void copyBounded(InputStream input, OutputStream output, int limit, String message)
            throws IOException {
        byte[] buffer = new byte[8192];
        // This int cannot overflow: the copy stops as soon as it passes limit, which it can exceed
        // by at most one buffer.
        int copied = 0;
        while (true) {
            // Cancellation is checked once per chunk of up to 8 KiB.
            checkCancelled();
            int read = input.read(buffer);
            if (read < 0) {
                return;
            }
            copied += read;
            // The check runs before the write, so output never receives more than limit bytes; a
            // stream of exactly limit bytes passes.
            if (copied > limit) {
                throw new IOException(message);
            }
            output.write(buffer, 0, read);
        }
    }

    private static void checkCancelled() throws InterruptedIOException {
        // isInterrupted leaves the flag set, so later blocking calls on the thread still see the
        // interrupt.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Driver install cancelled.");
        }
    }

    /** Deletes the path and everything beneath it, if it exists. */
    static void deleteTree(Path directory) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // walkFileTree does not follow symbolic links by default, so a link is deleted as a file
        // and its target is left alone. A path that is a plain file is deleted through visitFile.
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(
                    Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(
                    Path currentDirectory, IOException exception) throws IOException {
                // A failure while listing a directory is rethrown instead of attempting to delete
                // a directory that may not be empty.
                if (exception != null) {
                    throw exception;
                }
                Files.delete(currentDirectory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    static String hex(byte[] bytes) {
        char[] output = new char[bytes.length * 2];
        final String digits = "0123456789abcdef";
        for (int index = 0; index < bytes.length; index++) {
            // For byte 0xAB, (0xAB & 0xff) >>> 4 = 10 gives 'a' and 0xAB & 0x0f = 11 gives 'b'.
            // The & 0xff mask prevents a negative index from sign extension.
            output[index * 2] = digits.charAt((bytes[index] & 0xff) >>> 4);
            output[index * 2 + 1] = digits.charAt(bytes[index] & 0x0f);
        }
        return new String(output);
    }

    /** Package identified by the SHA-256 of its ZIP; {@code minApi} is a minimum, not target SDK. */
    static final class Driver {
        /**
         * Lowercase hex SHA-256 of the source ZIP, also used as the package directory name.
         */
        final String id;
        final String name;
        final String driverVersion;
        /**
         * Lies between 1 and the device's API level at the time the metadata was read.
         */
        final int minApi;
        final String libraryName;

        private Driver(String id, String name, String driverVersion, int minApi, String libraryName) {
            this.id = id;
            this.name = name;
            this.driverVersion = driverVersion;
            this.minApi = minApi;
            this.libraryName = libraryName;
        }

        String label() {
            // Name "Turnip" with version "R2" gives "Turnip R2", while name "Turnip R2" with the
            // same version is kept as is.
            return name.endsWith(driverVersion) ? name : name + ' ' + driverVersion;
        }
    }
}
