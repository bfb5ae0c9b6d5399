// Stand-in for the collector: an HTTPS server on localhost that prints each report it is sent and
// answers 200. Run: java stubs/Collector.java PORT KEYSTORE.p12 PASSWORD
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Collector {

    public static void main(String[] args) throws Exception {
        char[] pass = args[2].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(new File(args[1]), pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            StringBuilder out = new StringBuilder("collector: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                    + "\n  SENSOR_ID: " + ex.getRequestHeaders().getFirst("SENSOR_ID")
                    + "\n  UNIQUE_ID: " + ex.getRequestHeaders().getFirst("UNIQUE_ID"));
            for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                out.append("\n  ").append(URLDecoder.decode(field, StandardCharsets.UTF_8));
            }
            System.out.println(out);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.out.println("collector: listening on https://localhost:" + args[0]);
    }
}
