/*
 * Checks the update rules without a network: BootstrapReleaseCheck.fromResponse parses a release
 * list from a stream and picks a newer eligible release, and BootstrapUpdate.copyVerified copies
 * an APK while checking its length and SHA-256 against that release. Release JSON is assembled as
 * text in release(), and single fields are altered with replace to show which flaws exclude a
 * release. The download host rule is checked on URL objects alone.
 */
package com.mibevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

/** The rules of the update check (BootstrapReleaseCheck) and download (BootstrapUpdate). */
public class ReleaseRulesTest {
    /**
     * The asset digest as the releases carry it: an algorithm prefix and 64 lowercase hex digits.
     */
    private static final String DIGEST = "sha256:" + "ab".repeat(32);

    @Test
    public void fromResponsePicksTheNewestEligibleRelease() throws Exception {
        // Only 0.4.0, 0.9.0 and 0.10.0 are eligible: 0.11.0 is a draft, 0.11.1 a prerelease,
        // 0.11.2's URL names another tag, 0.11.3's digest is uppercase, 0.11.4's tag loses its
        // bootstrap- prefix, 0.11.5 lacks the draft field, and the null entry is skipped without
        // failing.
        String releases = "[" + String.join(",",
                release("0.4.0", false, false, "bootstrap-v0.4.0", DIGEST),
                release("0.10.0", false, false, "bootstrap-v0.10.0", DIGEST),
                release("0.9.0", false, false, "bootstrap-v0.9.0", DIGEST),
                release("0.11.0", true, false, "bootstrap-v0.11.0", DIGEST),
                release("0.11.1", false, true, "bootstrap-v0.11.1", DIGEST),
                release("0.11.2", false, false, "bootstrap-v0.11.1", DIGEST),
                release("0.11.3", false, false, "bootstrap-v0.11.3", "sha256:" + "AB".repeat(32)),
                release("0.11.4", false, false, "bootstrap-v0.11.4", DIGEST)
                        .replace("bootstrap-v0.11.4\",\"draft", "v0.11.4\",\"draft"),
                release("0.11.5", false, false, "bootstrap-v0.11.5", DIGEST).replace("\"draft\":false,", ""),
                "null") + "]";
        BootstrapReleaseCheck.Update update = fromResponse(releases, "0.3.9");
        // 0.10.0 beats 0.9.0, so versions compare part by part as numbers, not as text.
        assertEquals("0.10.0", update.version());
        assertEquals("https://github.com/example-dev/gravity-rush-recomp/releases/tag/bootstrap-v0.10.0",
                update.releaseUrl());
        assertEquals("https://github.com/example-dev/gravity-rush-recomp/releases/download/"
                + "bootstrap-v0.10.0/gravity-rush-bootstrap-arm64.apk", update.apkUrl());
        assertEquals(1000, update.size());
        // The hash comes back without its sha256: prefix.
        assertEquals("ab".repeat(32), update.sha256());

        // Equal and older versions are no update.
        assertNull(fromResponse("[" + release("0.3.9", false, false, "bootstrap-v0.3.9", DIGEST) + ","
                + release("0.3.8", false, false, "bootstrap-v0.3.8", DIGEST) + "]", "0.3.9"));
    }

    @Test
    public void fromResponseReadsAtMostOneMebibyte() throws Exception {
        // 1,048,576 ASCII characters, an empty JSON array padded with spaces, make exactly one
        // mebibyte of UTF-8.
        char[] body = new char[1024 * 1024];
        Arrays.fill(body, ' ');
        body[0] = '[';
        body[body.length - 1] = ']';
        // A body of exactly the limit is read and, holding no release, gives null.
        assertNull(fromResponse(new String(body), "0.3.9"));
        try {
            // One byte more fails with IOException rather than being cut short.
            fromResponse(new String(body) + " ", "0.3.9");
            fail("A body past 1 MiB was read");
        } catch (IOException expected) {
            assertEquals("Release response too large", expected.getMessage());
        }
    }

    @Test
    public void copyVerifiedChecksSizeAndHash() throws Exception {
        byte[] apk = new byte[70_000];
        Arrays.fill(apk, (byte) 0xa3);
        // Lowercase hex, the same form fromResponse returns.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BootstrapUpdate.copyVerified(new ByteArrayInputStream(apk), out, apk.length, sha);
        assertArrayEquals(apk, out.toByteArray());

        // One byte short, one byte long and a wrong hash each fail with their own message.
        copyFails(Arrays.copyOf(apk, apk.length - 1), apk.length, sha, "APK download ended early");
        copyFails(Arrays.copyOf(apk, apk.length + 1), apk.length, sha, "APK download is larger than the release");
        copyFails(apk, apk.length, "ab".repeat(32), "APK checksum does not match the release");
        // A size of 0 or past MAX_APK_BYTES fails as invalid even though the input is complete, so
        // the size is checked before the copy.
        copyFails(apk, 0, sha, "Invalid APK size");
        copyFails(apk, BootstrapReleaseCheck.MAX_APK_BYTES + 1, sha, "Invalid APK size");
    }

    @Test
    public void downloadsComeOnlyFromGitHubOverHttps() throws Exception {
        // Accepted: https to the GitHub host in any letter case, with or without the default port
        // 443, and the two asset-content hosts.
        for (String url : new String[] {"https://github.com/a.apk", "https://GitHub.com:443/a.apk",
                "https://release-assets.githubusercontent.com/a", "https://objects.githubusercontent.com/a"}) {
            assertTrue(url, BootstrapUpdate.trustedDownloadHost(new URL(url)));
        }
        // Rejected: plain http, user info in the URL, a port other than 443, another GitHub
        // subdomain, and a longer host that only starts with the same name.
        for (String url : new String[] {"http://github.com/a.apk", "https://user@github.com/a.apk",
                "https://github.com:8443/a.apk", "https://api.github.com/a.apk",
                "https://github.com.example.net/a.apk"}) {
            assertFalse(url, BootstrapUpdate.trustedDownloadHost(new URL(url)));
        }
    }

    /**
     * Passes only when copyVerified throws IOException with exactly message; returning normally
     * fails the test.
     */
    private static void copyFails(byte[] input, long size, String sha, String message) {
        try {
            BootstrapUpdate.copyVerified(new ByteArrayInputStream(input), new ByteArrayOutputStream(), size, sha);
            fail("Accepted: " + message);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * Encodes body as UTF-8, as a network response would arrive, and hands it over as a stream.
     */
    private static BootstrapReleaseCheck.Update fromResponse(String body, String current) throws Exception {
        return BootstrapReleaseCheck.fromResponse(new ByteArrayInputStream(body.getBytes(UTF_8)), current);
    }

    /** One release with the arm64 APK asset, its download URL naming urlTag. */
    private static String release(String version, boolean draft, boolean prerelease, String urlTag,
                                  String digest) {
        // Each release has one uploaded arm64 APK asset of 1,000 bytes; urlTag may differ from the
        // tag name to build a mismatched download URL.
        return "{\"tag_name\":\"bootstrap-v" + version + "\",\"draft\":" + draft + ",\"prerelease\":"
                + prerelease + ",\"assets\":[{\"name\":\"gravity-rush-bootstrap-arm64.apk\","
                + "\"state\":\"uploaded\",\"size\":1000,\"digest\":\"" + digest + "\","
                + "\"browser_download_url\":\"https://github.com/example-dev/gravity-rush-recomp/"
                + "releases/download/" + urlTag + "/gravity-rush-bootstrap-arm64.apk\"}]}";
    }
}
