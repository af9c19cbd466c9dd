package com.mibevan.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Looks up the newest published bootstrap release on GitHub that is strictly newer than the
 * running version and has a usable arm64 APK asset.
 */
final class BootstrapReleaseCheck {
    private static final String REPO = "example-dev/gravity-rush-recomp";
    private static final String APK_NAME = "gravity-rush-bootstrap-arm64.apk";
    private static final String TAG_PREFIX = "bootstrap-v";
    private static final int TIMEOUT_MS = 3000;
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    static final long MAX_APK_BYTES = 256L * 1024 * 1024;
    private static final Pattern VERSION =
            Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)");
    private static final Pattern NEXT_PAGE =
            Pattern.compile("(?:^|,)\\s*<[^>]+>;\\s*rel=\"next\"");

    private BootstrapReleaseCheck() {}

    record Update(String version, String releaseUrl, String apkUrl,
                  long size, String sha256) {}

    /**
     * Returns null when no release qualifies. Every failure, including malformed JSON, surfaces as
     * IOException, so callers handle one exception type.
     */
    static Update check(String currentVersion) throws IOException {
        try {
            Update newest = null;
            int page = 1;
            // Pages are walked until the Link header stops offering rel="next". The timeouts apply
            // to each page's connect and read separately.
            while (true) {
                String url = "https://api.github.com/repos/" + REPO
                        + "/releases?per_page=10&page=" + page;
                HttpsURLConnection connection =
                        (HttpsURLConnection) new URL(url).openConnection();
                String linkHeader;
                try {
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // With redirects off, a 3xx response reaches the status check below and fails
                    // like any other non-200 status.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept",
                            "application/vnd.github+json");
                    connection.setRequestProperty("X-GitHub-Api-Version", "2026-03-10");
                    connection.setRequestProperty("User-Agent", "Gravity-Rush-Bootstrap");
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("GitHub returned HTTP " + status);
                    }
                    try (InputStream stream = connection.getInputStream()) {
                        Update pageBest = fromResponse(stream,
                                newest == null ? currentVersion : newest.version());
                        if (pageBest != null) newest = pageBest;
                    }
                    // The header is read before disconnect; the loop decision below uses it after
                    // the connection is closed.
                    linkHeader = connection.getHeaderField("Link");
                } finally {
                    connection.disconnect();
                }
                if (linkHeader == null || !NEXT_PAGE.matcher(linkHeader).find()) {
                    return newest;
                }
                page++;
            }
        } catch (JSONException exception) {
            throw new IOException("Invalid GitHub release response", exception);
        }
    }

    /**
     * Reads at most MAX_RESPONSE_BYTES. A body of exactly 1 MiB is accepted, and one extra byte
     * throws. The result is the newest eligible release in the array, or null.
     */
    static Update fromResponse(InputStream input, String currentVersion)
            throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            // Once the body is full, want drops to 1, so any further byte is detected without
            // reading more than one past the limit.
            int want = Math.min(chunk.length, MAX_RESPONSE_BYTES + 1 - body.size());
            int read = input.read(chunk, 0, want);
            if (read == -1) break;
            if (read > MAX_RESPONSE_BYTES - body.size()) {
                throw new IOException("Release response too large");
            }
            body.write(chunk, 0, read);
        }
        JSONTokener tokener = new JSONTokener(body.toString(StandardCharsets.UTF_8.name()));
        Object parsed = tokener.nextValue();
        // The body must be a single JSON array with nothing after it. An object, or an array
        // followed by more text, is rejected.
        if (!(parsed instanceof JSONArray releases) || tokener.nextClean() != '\0') {
            throw new JSONException("Expected a release list");
        }
        Update newest = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            if (release == null) continue;
            Update candidate = eligibleUpdate(release,
                    newest == null ? currentVersion : newest.version());
            if (candidate != null) newest = candidate;
        }
        return newest;
    }

    private static Update eligibleUpdate(JSONObject release, String currentVersion) {
        // Only an explicit boolean false counts. A missing or non-boolean draft or prerelease
        // field excludes the release.
        if (!Boolean.FALSE.equals(release.opt("draft"))
                || !Boolean.FALSE.equals(release.opt("prerelease"))) {
            return null;
        }
        String tag = release.optString("tag_name");
        if (!tag.startsWith(TAG_PREFIX)) return null;
        String version = tag.substring(TAG_PREFIX.length());
        // The version is whatever follows the tag prefix, e.g. "bootstrap-v0.4.0" gives "0.4.0".
        if (!isNewer(version, currentVersion)) return null;

        JSONArray assets = release.optJSONArray("assets");
        if (assets == null) return null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset == null
                    || !APK_NAME.equals(asset.opt("name"))
                    || !"uploaded".equals(asset.opt("state"))) {
                continue;
            }
            String apkUrl = "https://github.com/" + REPO + "/releases/download/"
                    + tag + "/" + APK_NAME;
            long size = asset.optLong("size", -1);
            String digest = asset.optString("digest");
            // The asset must point at exactly the expected download path for this tag, have a size
            // in 1..MAX_APK_BYTES, and carry a lowercase hex SHA-256 digest.
            if (!apkUrl.equals(asset.opt("browser_download_url"))
                    || size <= 0 || size > MAX_APK_BYTES
                    || !digest.matches("sha256:[0-9a-f]{64}")) {
                continue;
            }
            return new Update(version,
                    "https://github.com/" + REPO + "/releases/tag/" + tag,
                    apkUrl, size, digest.substring("sha256:".length()));
        }
        return null;
    }

    /**
     * Both strings must be exactly three dot-separated numbers, or the answer is false. BigInteger
     * avoids overflow on long parts, and the comparison is numeric, so "0.10.0" is newer than
     * "0.9.9". Equal versions are not newer.
     */
    private static boolean isNewer(String candidate, String current) {
        Matcher candidateParts = VERSION.matcher(candidate);
        Matcher currentParts = VERSION.matcher(current);
        if (!candidateParts.matches() || !currentParts.matches()) return false;
        for (int i = 1; i <= candidateParts.groupCount(); i++) {
            BigInteger left = new BigInteger(candidateParts.group(i));
            BigInteger right = new BigInteger(currentParts.group(i));
            int comparison = left.compareTo(right);
            if (comparison != 0) return comparison > 0;
        }
        return false;
    }
}
