/*
 * Stand-in for the update server that update/Updater.kt asks (the real one can't be had here).
 * Written from the client's code alone: GET on the latest-version address (any path but the APK's,
 * the ?pkg= query included) answers {versionCode, versionName, apk, size} for the APK and version it
 * was given at start, and GET /diskview.apk serves that APK's bytes.
 *
 * Run: java stubs/updates/UpdateServer.java PORT APK VERSION_CODE [VERSION_NAME]   (listens on 127.0.0.1)
 * The app asks it when started with -Ddiskview.update=http://127.0.0.1:PORT/api/latest.
 */
package updates;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]),
            args.length > 3 ? args[3] : "1.0." + args[2]).start();
        System.out.println("update server on " + s.latestUrl());
    }

    final HttpServer http;
    final File apk;
    final int versionCode;
    final String versionName;
    /** The status the latest-version request answers with (a broken server answers 500). */
    public volatile int status = 200;
    /** How many latest-version requests came in. */
    public volatile int asked = 0;

    public UpdateServer(int port, File apk, int versionCode, String versionName) throws IOException {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                byte[] body;
                int code = status;
                if (ex.getRequestURI().getPath().equals("/diskview.apk")) {
                    body = Files.readAllBytes(apk.toPath());
                    code = 200;
                    ex.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
                } else {
                    asked++;
                    body = (code != 200 ? "{\"error\":\"server\"}" : "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                        + "\",\"apk\":\"" + base() + "/diskview.apk\",\"size\":" + apk.length() + "}").getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().add("Content-Type", "application/json");
                }
                ex.sendResponseHeaders(code, body.length);
                ex.getResponseBody().write(body);
            } finally { ex.close(); }
        });
    }

    public UpdateServer start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    /** The address to give the app as its update URL. */
    public String latestUrl() { return base() + "/api/latest"; }
}
