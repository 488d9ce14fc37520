// Stand-in for the diagnostics endpoint that ExaltTelemetry posts its reports to: the Exalt build's
// telemetry_url, served over HTTPS on this machine (Loopback). A POST must carry the build's
// telemetry_key in X-Somniel-Key (else 403) and a JSON object (else 400); each report taken is kept
// as a numbered .json file in the folder it is given, where a run reads it. status(code) makes it
// answer that code instead and keep nothing, as a failing or refusing server does.
package io.github.garreria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryServer implements HttpHandler {
    private final String key;
    private final File folder;
    private HttpServer server;
    private volatile int status;
    private int taken, answered;

    private TelemetryServer(String key, File folder) {
        this.key = key;
        this.folder = folder;
    }

    /** Takes the reports posted to {@code url} with {@code key}, keeping them in {@code folder}. */
    public static TelemetryServer start(String url, String key, File folder) throws IOException {
        URI at = URI.create(url);
        TelemetryServer telemetry = new TelemetryServer(key, folder);
        folder.mkdirs();
        telemetry.server = Loopback.https(at.getHost(), at.getPort() < 0 ? 443 : at.getPort(),
                at.getPath(), telemetry);
        return telemetry;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers {@code code} to every POST from now on; 0 goes back to taking reports. */
    public void status(int code) {
        status = code;
    }

    /** How many requests have been answered. */
    public synchronized int answered() {
        return answered;
    }

    /** The reports taken so far, oldest first. */
    public List<JSONObject> reports() {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        List<JSONObject> reports = new ArrayList<>();
        try {
            for (File file : files) reports.add(new JSONObject(Files.readString(file.toPath())));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return reports;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = status;
        if (code != 0) {
            // Set by the run.
        } else if (!exchange.getRequestMethod().equals("POST")) {
            code = 405;
        } else if (!key.equals(exchange.getRequestHeaders().getFirst("X-Somniel-Key"))) {
            code = 403;
        } else {
            try {
                new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    Files.write(new File(folder, String.format("%05d.json", ++taken)).toPath(), body);
                }
                code = 202;
            } catch (JSONException e) {
                code = 400;
            }
        }
        Loopback.answer(exchange, code, "text/plain", new byte[0]);
        synchronized (this) {
            answered++;
        }
    }
}
