/*
 * Plays the dongle over loopback TCP. One accept thread gives each new connection two daemon
 * threads: one appends everything read to a shared buffer, and one writes the current display
 * frame every 100 ms. Tests steer it through the volatile display and silent fields, push extra
 * data to the newest connection with send, and read the connection count and the received text.
 * Each thread ends on the exception thrown once its socket or the server closes.
 */
package com.bf.cabcontrol;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dongle in a test: a server socket on 127.0.0.1 that, from the moment it accepts, sends the
 * display frames it is given every 100 ms (unless silent) and keeps all that it receives.
 */
class DongleServer implements Closeable {
    /**
     * Port 0 picks a free port, which port() reads back; binding to loopback keeps it local.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * A StringBuffer, because the reader threads of every connection append to it while the test
     * thread reads it.
     */
    private final StringBuffer received = new StringBuffer();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Always the newest connection's stream, so send(String) reaches only the latest client.
     */
    private volatile OutputStream out;
    volatile String display = "";
    volatile boolean silent;
    volatile int connections;

    DongleServer() throws IOException {
        daemon(() -> {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                sockets.add(socket);
                connections++;
                out = socket.getOutputStream();
                daemon(() -> {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; a closed socket
                    // throws instead, and daemon swallows that.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // ISO_8859_1 maps each byte to one char, so the control bytes in the app's
                        // frames come through unchanged for regex matching.
                        received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                    }
                });
                daemon(() -> {
                    while (!socket.isClosed()) {
                        if (!silent) {
                            // display is re-read on each round, so a test's change shows up within
                            // about 100 ms.
                            send(socket.getOutputStream(), display);
                        }
                        Thread.sleep(100);
                    }
                });
            }
        });
    }

    static String mainMessage(String weight) {
        // Builds the main display frame around a weight string; the tests pass six-digit weights
        // such as 001234.
        return (char) 27 + "Om02" + "0" + weight + (char) 4;
    }

    static String annunciators(String first, String second) {
        return (char) 27 + "Oa" + first + second + (char) 4;
    }

    int port() {
        return server.getLocalPort();
    }

    String received() {
        return received.toString();
    }

    void clearReceived() {
        received.setLength(0);
    }

    void send(String data) throws IOException {
        send(out, data);
    }

    /**
     * static synchronized locks on the class, so the timer threads and a test's send never
     * interleave the bytes of two frames.
     */
    private static synchronized void send(OutputStream stream, String data) throws IOException {
        stream.write(data.getBytes(StandardCharsets.ISO_8859_1));
        stream.flush();
    }

    /** Drops every connection, as a dongle that goes away does. */
    void dropConnections() throws IOException {
        for (Socket socket : sockets) {
            // Closing a socket ends both of its threads. The list is never emptied, so sockets
            // already closed are closed again, which Socket.close allows.
            socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        // The server is closed first, so the accept loop ends and no new connection comes in
        // before the existing ones are dropped.
        server.close();
        dropConnections();
    }

    interface Body {
        void run() throws Exception;
    }

    static void daemon(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ignored) {
                // the socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
