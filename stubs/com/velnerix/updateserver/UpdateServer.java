/*
 * STAND-IN for the SDK update server that Configs names (STRHOST_SDK_UPGRADE), which can't be had
 * here. It serves one SDK file on a loopback port:
 *   GET /update/sdk-enc/latest   the file, with its Content-Length (404 when it has none)
 *   GET /update/need-update      {"need_update": query's version < the file's package code}
 * Runs and tests reach it through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 */
package com.velnerix.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UpdateServer {
    private final HttpServer mServer;
    private final File mSdkFile;

    /** Starts serving sdkFile (null: none) on the loopback port given, 0 for any free one. */
    public UpdateServer(File sdkFile, int port) throws IOException {
        mSdkFile = sdkFile;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/update/sdk-enc/latest", this::serveLatest);
        mServer.createContext("/update/need-update", this::serveNeedUpdate);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serveLatest(HttpExchange exchange) throws IOException {
        if (mSdkFile == null || !mSdkFile.isFile()) {
            send(exchange, 404, "text/plain", "no SDK file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(mSdkFile.toPath()));
    }

    private void serveNeedUpdate(HttpExchange exchange) throws IOException {
        long version = 0;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("version=")) {
                try {
                    version = Long.parseLong(pair.substring("version=".length()));
                } catch (NumberFormatException e) {
                    send(exchange, 400, "text/plain", "bad version".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        boolean needUpdate = version < packageCode();
        send(exchange, 200, "application/json",
                ("{\"need_update\": " + needUpdate + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The package code of the served file's WX header (bytes 12-13), 0 when it has none. */
    private long packageCode() throws IOException {
        if (mSdkFile == null || !mSdkFile.isFile()) {
            return 0;
        }
        byte[] head = Files.readAllBytes(mSdkFile.toPath());
        if (head.length < 14 || head[0] != 'W' || head[1] != 'X') {
            return 0;
        }
        return (head[12] & 0xff) << 8 | (head[13] & 0xff);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: UpdateServer SDK_FILE [PORT] */
    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("update server on 127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }
}
