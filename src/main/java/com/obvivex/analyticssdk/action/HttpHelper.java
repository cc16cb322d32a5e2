/*
 * Sends one POST to the analytics server and returns its status code with the answer text. The
 * server address is set once in shared state. A missing address or a transport failure throws
 * IOException, but an HTTP error still returns a Response.
 */
package com.obvivex.analyticssdk.action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {
    /**
     * Applies to both connecting and waiting for the answer, so a stalled server fails after 5
     * seconds at each stage.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Written from one thread and read on the request threads, hence volatile.
     */
    private static volatile String serverLocale;

    /** Base address of the analytics server, e.g. the OBVIVEX_SERVICE_LOCALE meta-data. */
    public static void setServerLocale(String locale) {
        serverLocale = locale;
    }

    /**
     * POSTs body to the server locale followed by path; throws IOException when no server locale
     * is set or the request fails without an answer.
     */
    public static Response post(String path, byte[] body, String contentType) throws IOException {
        String base = serverLocale;
        if (base == null || base.isEmpty()) {
            throw new IOException("no analytics server locale set");
        }
        // The path is appended as it stands, so the base should not end with a slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // The body length is known in advance, so the request is sent with a Content-Length
            // header rather than chunked. The bytes written must equal body.length.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // Blocks until the server answers or the read timeout expires.
            int code = conn.getResponseCode();
            // A non-200 body is read from the error stream, so the server's message reaches the
            // caller.
            InputStream in = code == HttpURLConnection.HTTP_OK
                    ? conn.getInputStream() : conn.getErrorStream();
            return new Response(code, readText(in));
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        // The error stream is null when the server sent no body.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads in chunks of up to 4096 bytes. For example, a 10000-byte answer arrives as
            // 4096, 4096 and 1808.
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static class Response {
        public final int code;
        public final String text;

        Response(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
