package com.mibevan.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

final class BootstrapUpdate {
    private static final String CACHE_DIRECTORY = "bootstrap-update";
    private static final String READY_APK = "gravity-rush-update.apk";
    private static final String PARTIAL_APK = "download-partial.apk";

    private BootstrapUpdate() {}

    /**
     * Follows at most 3 redirects, i.e. 4 requests in all. It writes the body to a partial file,
     * checks size, hash, package and signer, and only then moves it into place as the ready APK.
     */
    static File download(Context context, BootstrapReleaseCheck.Update update)
            throws IOException {
        Path directory = context.getCacheDir().toPath().resolve(CACHE_DIRECTORY);
        Files.createDirectories(directory);
        Path ready = directory.resolve(READY_APK);
        Path partial = directory.resolve(PARTIAL_APK);
        try {
            URL url = new URL(update.apkUrl());
            for (int redirects = 0; redirects <= 3; redirects++) {
                // The host is checked before every request, so a redirect cannot leave the allowed
                // GitHub hosts.
                if (!trustedDownloadHost(url)) {
                    throw new IOException("Unexpected APK download host");
                }
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(15_000);
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_SEE_OTHER
                            || status == 307 || status == 308) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) {
                            throw new IOException("APK redirect has no location");
                        }
                        // A relative Location is resolved against the URL that issued it.
                        url = new URL(url, location);
                        continue;
                    }
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("APK download returned HTTP " + status);
                    }
                    long contentLength = connection.getContentLengthLong();
                    // A length of -1 means the server did not send one. The exact size is still
                    // enforced while copying.
                    if (contentLength >= 0 && contentLength != update.size()) {
                        throw new IOException("APK size does not match the release");
                    }
                    try (InputStream input = connection.getInputStream();
                            OutputStream output = Files.newOutputStream(partial)) {
                        copyVerified(input, output, update.size(), update.sha256());
                    }
                    verifyPackage(context, partial.toFile(), update.version());
                    // The ready file is written only by this move, after all checks pass. The move
                    // stays inside one directory, which is what lets ATOMIC_MOVE apply.
                    Files.move(partial, ready, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    return ready.toFile();
                } finally {
                    connection.disconnect();
                }
            }
            throw new IOException("Too many APK download redirects");
        } finally {
            // Removes any leftover on failure. After a successful move the partial file no longer
            // exists, so this does nothing.
            Files.deleteIfExists(partial);
        }
    }

    /**
     * Returns true only if a ready APK was actually deleted.
     */
    static boolean discardAbandonedDownload(Path cacheRoot) throws IOException {
        Path directory = cacheRoot.resolve(CACHE_DIRECTORY);
        Files.deleteIfExists(directory.resolve(PARTIAL_APK));
        return Files.deleteIfExists(directory.resolve(READY_APK));
    }

    /**
     * HTTPS only, with no user info in the URL, on the default port or 443, and one of three hosts
     * compared case-insensitively.
     */
    static boolean trustedDownloadHost(URL url) {
        return "https".equals(url.getProtocol())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443)
                && ("github.com".equalsIgnoreCase(url.getHost())
                || "release-assets.githubusercontent.com".equalsIgnoreCase(url.getHost())
                || "objects.githubusercontent.com".equalsIgnoreCase(url.getHost()));
    }

    /**
     * Copies exactly expectedSize bytes, hashing as it goes. A short stream, any extra byte, or a
     * hash mismatch throws. The output may already hold data when it throws.
     */
    static void copyVerified(InputStream input, OutputStream output, long expectedSize,
                             String expectedSha256) throws IOException {
        if (expectedSize <= 0 || expectedSize > BootstrapReleaseCheck.MAX_APK_BYTES) {
            throw new IOException("Invalid APK size");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
        byte[] buffer = new byte[64 * 1024];
        long remaining = expectedSize;
        while (remaining > 0) {
            // Caps each read at the remaining count, so bytes beyond the expected size are never
            // written.
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) throw new IOException("APK download ended early");
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            remaining -= read;
        }
        if (input.read() != -1) {
            throw new IOException("APK download is larger than the release");
        }
        byte[] hash = digest.digest();
        StringBuilder actual = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            // Masking with 0xff stops sign extension. Byte 0xA3 (-93) becomes 163, giving "a" then
            // "3", lowercase to match the release digest format.
            actual.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
        }
        if (!expectedSha256.contentEquals(actual)) {
            throw new IOException("APK checksum does not match the release");
        }
    }

    static void verifyPackage(Context context, File apk, String expectedVersion)
            throws IOException {
        PackageManager packages = context.getPackageManager();
        @SuppressWarnings("deprecation")
        PackageInfo candidate = packages.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed;
        try {
            @SuppressWarnings("deprecation")
            PackageInfo current = packages.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            installed = current;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IOException("Cannot read the installed app version", exception);
        }
        // The candidate is null when the archive cannot be parsed. The package name and version
        // name must match the release, and the version code must be strictly higher than the
        // installed one.
        if (candidate == null
                || !context.getPackageName().equals(candidate.packageName)
                || !expectedVersion.equals(candidate.versionName)
                || candidate.getLongVersionCode() <= installed.getLongVersionCode()) {
            throw new IOException("APK is not a newer version of this app");
        }
        Signature[] installedSigners = signers(installed.signingInfo);
        Signature[] candidateSigners = signers(candidate.signingInfo);
        // The signer sets must match: same count, and every candidate signer present in the
        // installed set. An empty installed set always rejects.
        if (installedSigners.length == 0 || installedSigners.length != candidateSigners.length
                || !Arrays.asList(installedSigners).containsAll(Arrays.asList(candidateSigners))) {
            throw new IOException("APK is not signed with this app's update certificate");
        }
    }

    private static Signature[] signers(SigningInfo signing) {
        Signature[] signers = signing == null ? null : signing.getApkContentsSigners();
        // A missing signing info becomes an empty array, which the length check above rejects.
        return signers == null ? new Signature[0] : signers;
    }
}
