package com.valrorel.idm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * An HTTP server on 127.0.0.1 that serves the bytes put under a path, honouring Range with 206
 * unless told not to (or only from byte 0), optionally slowly, gzipped to a client that accepts it, or stalling for a
 * while after the first chunk.
 */
public class TestServer {

    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean honourRange = true;
    public volatile boolean rangeFromZeroOnly;
    public volatile int delayPerChunk;
    public volatile boolean gzip;
    public volatile int stall;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String put(String path, byte[] body) {
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (gzip && accepted != null && accepted.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
                range = null;
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            int start = 0;
            int end = body.length - 1;
            if (range != null && honourRange && (!rangeFromZeroOnly || range.startsWith("bytes=0-"))) {
                ranges.add(range);
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                if (bounds.length > 1) {
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                exchange.sendResponseHeaders(206, end - start + 1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            OutputStream out = exchange.getResponseBody();
            for (int i = start; i <= end; i += 16384) {
                out.write(body, i, Math.min(16384, end + 1 - i));
                out.flush();
                if (delayPerChunk > 0) {
                    Thread.sleep(delayPerChunk);
                }
                if (i == start && stall > 0) {
                    Thread.sleep(stall);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app dropped a probe connection
        } finally {
            exchange.close();
        }
    }
}
