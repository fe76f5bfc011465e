/*
 * Stand-in for the game's version check and OBB download server (which can't be had here). A
 * plain HTTP server on 127.0.0.1 that keeps its state in memory. POST /check ({"version",
 * "source"}) answers obbMd5, obbPath, obbSize, apkPath and updatable for the OBB file it was given
 * (no obbMd5 when it has none: no OBB needed); GET /obb/NAME serves that file, with byte ranges
 * ("Range: bytes=N-" or "bytes=N-M" answers 206 with Content-Range).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private HttpServer http;
    private ExecutorService executor;
    private File obb;
    private boolean updatable;
    private String apkPath;

    public static CheckServer start(int port) throws IOException {
        final CheckServer s = new CheckServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    s.handle(exchange);
                } catch (IOException e) {
                    // the client went away (e.g. it only wanted the length)
                } finally {
                    exchange.close();
                }
            }
        });
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.start();
        return s;
    }

    /** null obb: the check answers with no obbMd5 (no OBB needed). */
    public synchronized void setObb(File obb, boolean updatable, String apkPath) {
        this.obb = obb;
        this.updatable = updatable;
        this.apkPath = apkPath;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file;
        boolean canUpdate;
        String apk;
        synchronized (this) {
            file = obb;
            canUpdate = updatable;
            apk = apkPath;
        }
        if ("/check".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            try {
                JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                System.out.println("[CheckServer] check version=" + request.optString("version") + " source=" + request.optString("source"));
                JSONObject json = new JSONObject();
                json.put("updatable", canUpdate);
                json.put("apkPath", apk == null ? "" : apk);
                if (file != null) {
                    json.put("obbMd5", md5(file));
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    if (host == null) host = "127.0.0.1:" + http.getAddress().getPort();
                    json.put("obbPath", "http://" + host + "/obb/" + URLEncoder.encode(file.getName(), "UTF-8"));
                    json.put("obbSize", file.length());
                }
                send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", "bad request".getBytes("UTF-8"));
            }
        } else if (file != null && path.equals("/obb/" + file.getName()) && "GET".equals(exchange.getRequestMethod())) {
            serveFile(exchange, file);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /** The whole file (200) or, for a Range, the bytes from N to M or the end (206). */
    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            start = Long.parseLong(m.group(1));
            // A last byte past the end means "to the end", as HTTP says.
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            exchange.sendResponseHeaders(206, end - start + 1);
        } else {
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            long left = end - start + 1;
            while (left > 0) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        } finally {
            raf.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
