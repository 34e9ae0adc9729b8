// Stand-in for the servers the app talks to (the splash server and the download host can't be
// had here). It serves the files under stubs/server/data: a request for /a/b answers data/a/b,
// or data/a/b.json when that is the file there; the query is ignored. HTTPS on 421 stands for
// the splash server, plain HTTP on 16030 for the download host. A run points their host names
// at 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts and trusts the certificate the build makes
// (target/stub.jks) with -Djavax.net.ssl.trustStore.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final int SPLASH_PORT = 421;
    public static final int DOWNLOAD_PORT = 16030;
    private static boolean started;

    /** Starts both servers once per JVM; a port already served by another run is left to it. */
    public static synchronized void start(File projectDir) throws Exception {
        if (started) return;
        started = true;
        File data = new File(projectDir, "stubs/server/data");
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", SPLASH_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(projectDir, "target/stub.jks"))));
            https.createContext("/", exchange -> serve(data, exchange));
            https.start();
        } catch (BindException e) {
            System.err.println("StubServer: port " + SPLASH_PORT + " already served");
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", DOWNLOAD_PORT), 0);
            http.createContext("/", exchange -> serve(data, exchange));
            http.start();
        } catch (BindException e) {
            System.err.println("StubServer: port " + DOWNLOAD_PORT + " already served");
        }
    }

    private static SSLContext sslContext(File keyStoreFile) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(File data, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(data, path);
        if (!file.isFile()) file = new File(data, path + ".json");
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
