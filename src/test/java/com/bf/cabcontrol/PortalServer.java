/*
 * Stands in for the web portal by taking over the JVM's proxy settings, not the app's URLs. Plain
 * http requests reach an HttpServer directly as proxy requests. An https request sends a CONNECT
 * to a small socket proxy, which splices the connection into an HttpsServer. Both servers share
 * one handler: it records the path, the scheme and the parsed JSON body, then replies with the
 * function given to the constructor. The constructor also installs a default SSL socket factory
 * that trusts the test key. close clears the proxy properties and stops the proxy and both
 * servers.
 */
package com.bf.cabcontrol;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * The portal in a test: servers on 127.0.0.1 that the JVM's proxy settings point Volley at. Plain
 * http is answered as a proxy request; https comes as a CONNECT, which is tunnelled to a TLS server
 * whose key (target/test-classes/portal.p12, made by the build) the JVM is told to trust. Each
 * request body and scheme is kept; the answer is worked out from the request's JSON (null answers
 * status 500).
 */
class PortalServer implements Closeable {
    /**
     * Copy-on-write, because handler threads add entries while the test thread polls and reads
     * them.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<String> schemes = new CopyOnWriteArrayList<>();
    final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    PortalServer(Function<JSONObject, String> answer) throws Exception {
        HttpHandler handler = exchange -> {
            try {
                // A body that is not JSON throws here, before anything is recorded, and is
                // answered with 400.
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                paths.add(exchange.getRequestURI().getPath());
                schemes.add(exchange instanceof HttpsExchange ? "https" : "http");
                bodies.add(body);
                String reply = answer.apply(body);
                byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
                // -1 means no body, so a null reply gives 500 with no body, and an empty string
                // gives 200 with no body.
                exchange.sendResponseHeaders(reply == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                // Malformed JSON and any exception from the answer function end up here.
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        };
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = PortalServer.class.getResourceAsStream("/portal.p12")) {
            keys.load(in, "portal".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "portal".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store is also the trust store, so clients using this context accept the portal's
        // own key.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This is the process-wide default that HttpURLConnection uses for https, and so does
        // Volley's HurlStack.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.createContext("/", handler);
        secureServer.start();
        // Accepts proxy connections until close closes the socket; accept then throws and the
        // daemon ends.
        DongleServer.daemon(() -> {
            while (!proxy.isClosed()) {
                Socket client = proxy.accept();
                DongleServer.daemon(() -> tunnel(client));
            }
        });

        System.setProperty("http.proxyHost", "127.0.0.1");
        // http goes straight to the HttpServer acting as proxy; the client sends the absolute URL,
        // and getPath still gives just the path.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // https goes to the tunnel socket, since an https proxy is reached with CONNECT.
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Answers a CONNECT, then carries the bytes both ways between the client and the TLS server. */
    private void tunnel(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        BufferedReader request = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        // Stops at the blank line that ends the headers; if the stream closes first, readLine
        // returns null and the thread ends on the exception.
        while (!request.readLine().isEmpty()) {
            // the CONNECT line and its headers; the client sends nothing more until it is answered
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Every tunnel goes to the TLS server, whatever host the CONNECT named.
        Socket portal = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort());
        // Copies server to client on its own thread while this thread copies client to server;
        // once the client stops sending, the portal socket is closed.
        DongleServer.daemon(() -> portal.getInputStream().transferTo(client.getOutputStream()));
        in.transferTo(portal.getOutputStream());
        portal.close();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
        secureServer.stop(0);
    }
}
