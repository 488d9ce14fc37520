// Stand-in for the network between the app and its servers: an HTTPS server on this machine for a
// host name that the JVM's hosts file (-Djdk.net.hosts.file) maps here, serving with the key of
// -Djavax.net.ssl.keyStore, which the JVM's trust store (-Djavax.net.ssl.trustStore) trusts.
package io.github.garreria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

final class Loopback {
    private Loopback() {}

    /** Serves {@code path} on https://host:port until stopped. */
    static HttpsServer https(String host, int port, String path, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create();
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Another run on this machine may hold the port for a while: wait for it.
        for (long until = System.currentTimeMillis() + 60_000; ; ) {
            try {
                server.bind(new InetSocketAddress(host, port), 0);
                break;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > until) throw busy;
                try { Thread.sleep(200); } catch (InterruptedException e) { throw busy; }
            }
        }
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Sends {@code body} as the whole answer. */
    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
