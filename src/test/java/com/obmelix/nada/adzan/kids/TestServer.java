/*
 * Lazily starts one loopback HTTP server on a fixed port and keeps it for the rest of the JVM. It
 * serves a status page, an M3U playlist whose two entries point back at this same server, and
 * zero-filled audio bodies; any other path gets a bare 404. Each body is written in two halves,
 * with a 2-second pause between them for any path containing "isya".
 */
package com.obmelix.nada.adzan.kids;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

// The remote tracks, playlist and Shoutcast status page of the screens' arrays, served on this machine
final class TestServer
{
    static final int PORT = 8765;
    static final String STATUS = "<html><body>12,1,45,100,8,128,Adzan Makkah, live</body></html>";
    private static HttpServer server;

    static synchronized void start() throws IOException
    {
        if (server != null) {
            return;
        }
        // On a BindException the field stays null, so a later start tries to bind again.
        try {
            // A backlog of 0 lets the system pick its default queue length.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return; // another test run on this machine serves the same files
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "audio/mpeg";
            if (path.equals("/7.html")) {
                body = STATUS.getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (path.endsWith(".m3u")) {
                // Both entries resolve to the /audio/ branch below, and only the first one is
                // slow.
                body = ("#EXTM3U\n#EXTINF:-1,Adzan Isya\nhttp://localhost:" + PORT + "/audio/adzan_isya.mp3\n"
                        + "#EXTINF:-1,Adzan Dzuhur\nhttp://localhost:" + PORT + "/audio/adzan_dzuhur.mp3\n").getBytes(StandardCharsets.UTF_8);
                type = "audio/x-mpegurl";
            } else if (path.startsWith("/audio/") || path.equals("/stream")) {
                // That is 65536 zero bytes, written as two halves of 32768.
                body = new byte[64 * 1024];
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // adzan_isya comes slowly, in two halves
                out.write(body, 0, body.length / 2);
                out.flush();
                // For example, "/audio/adzan_isya.mp3" waits 2000 ms, while "/stream" waits 0.
                sleep(path.contains("isya") ? 2000 : 0);
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        });
        server.start();
    }

    private static void sleep(int millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the second half is still written.
            Thread.currentThread().interrupt();
        }
    }
}
