/*
 * Stand-in for the maker's release server https://www.clock-updates.example, which can't be had
 * here. It is a plain HTTPS file server on 127.0.0.1:443: each request path is answered with the
 * file of that path under its folder (the query is ignored), and a missing file with 404. Its
 * certificate is the keystore that the build makes with keytool; the app's JVM trusts it and finds
 * the host through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file (pom.xml).
 * Run: java stubs/UpdateServer.java FOLDER [KEYSTORE]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(Path folder, Path keystore) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "target/update-server.p12"));
        System.out.println("Serving " + args[0] + " as https://www.clock-updates.example");
    }
}
