/*
 * STAND-IN for GitHub: api.github.com (the releases API), github.com (release downloads and
 * files) and release-assets.githubusercontent.com (the asset bytes). A small HTTPS server on
 * 127.0.0.1:443 with the build's self-signed key (system property github.stand-in.keystore) that
 * serves the folders github.stand-in.root (stubs/github, committed) and github.stand-in.built (made
 * by the build). A release is a folder {owner}/{repo}/releases/download/{tag}/ whose files are its
 * assets; the API answers are computed from those files. The JVM is given a hosts file that maps
 * the GitHub names to 127.0.0.1 and a trust store holding the key's certificate.
 */
package com.mibevan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GitHubStandIn implements AutoCloseable {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final String ASSET_HOST = "release-assets.githubusercontent.com";
    private static final Pattern RELEASES = Pattern.compile("/repos/([^/]+)/([^/]+)/releases");
    private static final Pattern DOWNLOAD =
            Pattern.compile("/[^/]+/[^/]+/releases/download/[^/]+/[^/]+");
    private static final Pattern PARAMETER = Pattern.compile("(?:^|&)(per_page|page)=([0-9]+)");

    private final HttpsServer server;
    private final List<Path> roots = new ArrayList<>();

    private GitHubStandIn() throws IOException, GeneralSecurityException {
        for (String property : new String[] {"github.stand-in.root", "github.stand-in.built"}) {
            roots.add(Path.of(System.getProperty(property)));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(
                Path.of(System.getProperty("github.stand-in.keystore")))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /** Starts serving; close() stops. */
    public static GitHubStandIn start() throws IOException, GeneralSecurityException {
        GitHubStandIn standIn = new GitHubStandIn();
        standIn.server.start();
        return standIn;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath();
            Matcher releases = RELEASES.matcher(path);
            if ("api.github.com".equals(host) && releases.matches()) {
                releases(exchange, releases.group(1) + "/" + releases.group(2));
            } else if ("github.com".equals(host) && DOWNLOAD.matcher(path).matches()) {
                exchange.getResponseHeaders().set("Location", "https://" + ASSET_HOST + path);
                exchange.sendResponseHeaders(302, -1);
            } else {
                Path file = find(path.substring(1));
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file, body);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** One page of the repository's releases, newest tag first, with a Link to the next page. */
    private void releases(HttpExchange exchange, String repo) throws IOException {
        int perPage = 30;
        int page = 1;
        String query = exchange.getRequestURI().getQuery();
        Matcher parameter = PARAMETER.matcher(query == null ? "" : query);
        while (parameter.find()) {
            int value = Integer.parseInt(parameter.group(2));
            if (parameter.group(1).equals("page")) {
                page = Math.max(1, value);
            } else {
                perPage = Math.min(100, Math.max(1, value));
            }
        }
        TreeSet<String> tags = new TreeSet<>(Comparator.reverseOrder());
        for (Path root : roots) {
            Path download = root.resolve(repo + "/releases/download");
            if (Files.isDirectory(download)) {
                try (Stream<Path> folders = Files.list(download)) {
                    folders.filter(Files::isDirectory)
                            .forEach(folder -> tags.add(folder.getFileName().toString()));
                }
            }
        }
        List<String> all = new ArrayList<>(tags);
        StringBuilder json = new StringBuilder("[");
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            json.append(json.length() > 1 ? "," : "").append(release(repo, all.get(i)));
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        if ((long) page * perPage < all.size()) {
            exchange.getResponseHeaders().set("Link", "<https://api.github.com/repos/" + repo
                    + "/releases?per_page=" + perPage + "&page=" + (page + 1) + ">; rel=\"next\"");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private String release(String repo, String tag) throws IOException {
        String folder = repo + "/releases/download/" + tag;
        TreeSet<String> names = new TreeSet<>();
        for (Path root : roots) {
            if (Files.isDirectory(root.resolve(folder))) {
                try (Stream<Path> files = Files.list(root.resolve(folder))) {
                    files.filter(Files::isRegularFile)
                            .forEach(file -> names.add(file.getFileName().toString()));
                }
            }
        }
        StringBuilder assets = new StringBuilder();
        for (String name : names) {
            Path file = find(folder + "/" + name);
            assets.append(assets.length() > 0 ? "," : "")
                    .append("{\"name\":").append(quote(name))
                    .append(",\"state\":\"uploaded\",\"size\":").append(Files.size(file))
                    .append(",\"digest\":\"sha256:").append(sha256(file))
                    .append("\",\"browser_download_url\":")
                    .append(quote("https://github.com/" + folder + "/" + name)).append('}');
        }
        return "{\"tag_name\":" + quote(tag) + ",\"draft\":false,\"prerelease\":false,"
                + "\"assets\":[" + assets + "]}";
    }

    /** The file at this path in the first root that has one, or null. */
    private Path find(String path) {
        for (Path root : roots) {
            Path file = root.resolve(path);
            if (Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private static String sha256(Path file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) {
                hex.append(String.format("%02x", value));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
