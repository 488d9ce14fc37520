// Stand-in for GitHub's release server, which ExaltUpdater asks for a repository's newest release
// (https://api.github.com/repos/OWNER/NAME/releases/latest) and downloads the release's APK from
// (https://github.com/OWNER/NAME/releases/download/TAG/FILE). It serves one repository's releases
// from a folder, one subfolder per release named by its tag, over HTTPS on this machine (Loopback).
// The newest release is the subfolder changed last. Its files are its assets, except notes.md, which
// holds its notes as written; without notes.md the notes give each asset's SHA-256.
package io.github.garreria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseServer implements HttpHandler {
    private final String repo;
    private final File folder;
    private HttpServer server;

    private ReleaseServer(String repo, File folder) {
        this.repo = repo;
        this.folder = folder;
    }

    /** Serves the releases in {@code folder} as those of {@code repo} ("owner/name"). */
    public static ReleaseServer start(String repo, File folder) throws IOException {
        ReleaseServer releases = new ReleaseServer(repo, folder);
        // api.github.com is mapped to the same address, so one server answers both names.
        releases.server = Loopback.https("github.com", 443, "/", releases);
        return releases;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String download = "/" + repo + "/releases/download/";
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                Loopback.answer(exchange, 405, "text/plain", new byte[0]);
            } else if (host.equals("api.github.com") && path.equals("/repos/" + repo + "/releases/latest")) {
                JSONObject latest = latest();
                Loopback.answer(exchange, latest == null ? 404 : 200, "application/json",
                        String.valueOf(latest == null ? new JSONObject().put("message", "Not Found") : latest)
                                .getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("github.com") && path.startsWith(download)
                    && path.substring(download.length()).matches("[^/]+/[^/]+")) {
                File asset = new File(folder, path.substring(download.length()));
                if (asset.isFile() && !asset.getName().equals("notes.md"))
                    Loopback.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(asset.toPath()));
                else
                    Loopback.answer(exchange, 404, "text/plain", new byte[0]);
            } else {
                Loopback.answer(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The newest release as the API gives it, or null when there is none. */
    private JSONObject latest() throws IOException, JSONException {
        File newest = null;
        File[] releases = folder.listFiles(File::isDirectory);
        if (releases != null) for (File release : releases)
            if (newest == null || release.lastModified() > newest.lastModified()) newest = release;
        if (newest == null) return null;
        String tag = newest.getName();
        File[] files = newest.listFiles(File::isFile);
        Arrays.sort(files);
        JSONArray assets = new JSONArray();
        StringBuilder notes = new StringBuilder();
        for (File file : files) {
            if (file.getName().equals("notes.md")) continue;
            assets.put(new JSONObject().put("name", file.getName())
                    .put("browser_download_url", "https://github.com/" + repo + "/releases/download/"
                            + tag + "/" + file.getName())
                    .put("size", file.length()));
            notes.append(file.getName()).append(" SHA-256: ").append(sha256(file)).append('\n');
        }
        File written = new File(newest, "notes.md");
        return new JSONObject().put("tag_name", tag).put("name", tag)
                .put("body", written.isFile() ? Files.readString(written.toPath()) : notes.toString())
                .put("assets", assets);
    }

    private static String sha256(File file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(file.toPath())));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
