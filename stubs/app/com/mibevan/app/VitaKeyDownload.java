/*
 * STAND-IN for the key download of the package import. The real download fetches the key source
 * from GitHub and takes the key bundle out of it; neither can be had here. This stand-in fetches
 * one fixed file from github.com (the GitHub stand-in serves it from stubs/github) with the
 * discipline of the app's other downloads (HTTPS only, timeouts, a bounded read), and takes the
 * bundle out of its "key" lines: each line's hex, decoded and joined in order.
 */
package com.mibevan.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

final class VitaKeyDownload {
    private static final String SOURCE_URL =
            "https://github.com/example-keys/key-source/raw/main/keys.txt";
    private static final int TIMEOUT_MS = 15_000;
    private static final int MAX_SOURCE = 1024 * 1024;
    /** The same limit as a picked or cached bundle (readKeyBundle). */
    private static final int MAX_BUNDLE = 8192;

    private VitaKeyDownload() {}

    /**
     * Returns the key bundle, 1..MAX_BUNDLE bytes. A cancel seen while downloading throws
     * CancellationException; an unreachable host, a refused request or a source without a bundle
     * is an IOException whose message the import shows.
     */
    static byte[] download(BooleanSupplier cancelled, Consumer<String> status) throws IOException {
        status.accept("Downloading Vita key source...");
        byte[] source = fetch(cancelled);
        try {
            status.accept("Reading Vita keys...");
            return bundle(source);
        } finally {
            Arrays.fill(source, (byte) 0);
        }
    }

    private static byte[] fetch(BooleanSupplier cancelled) throws IOException {
        checkCancelled(cancelled);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(SOURCE_URL).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                // Only the cause's class name is kept, as in the driver download.
                throw new IOException("Could not download the Vita key source ("
                        + e.getClass().getSimpleName() + "). Check your connection and try again.");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("GitHub returned HTTP " + code + " for the Vita key source.");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    checkCancelled(cancelled);
                    if (read > MAX_SOURCE - body.size()) {
                        throw new IOException("The Vita key source is too large.");
                    }
                    body.write(chunk, 0, read);
                }
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Joins the hex of every "key" line; a missing, malformed or oversized bundle throws. */
    private static byte[] bundle(byte[] source) throws IOException {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        for (String line : new String(source, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (!line.startsWith("key ")) {
                continue;
            }
            String hex = line.substring(4).trim();
            if (hex.isEmpty() || hex.length() % 2 != 0) {
                throw new IOException("The Vita key source has a malformed key.");
            }
            for (int i = 0; i < hex.length(); i += 2) {
                int high = Character.digit(hex.charAt(i), 16);
                int low = Character.digit(hex.charAt(i + 1), 16);
                if (high < 0 || low < 0) {
                    throw new IOException("The Vita key source has a malformed key.");
                }
                bundle.write(high << 4 | low);
            }
        }
        if (bundle.size() == 0) {
            throw new IOException("The Vita key source holds no key bundle.");
        }
        if (bundle.size() > MAX_BUNDLE) {
            throw new IOException("The Vita key bundle is too large.");
        }
        return bundle.toByteArray();
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }
}
