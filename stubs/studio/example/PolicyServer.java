/*
 * Stand-in for the studio's ad policy server behind RemoteAdPolicy.ENDPOINT (not the real
 * server). It serves HTTPS on this machine's port 443: at the endpoint's path with game=bananix,
 * the policy JSON that its operator gives it as a file, and 404 for anything else, a missing file
 * too. The JVM finds it through the settings jdk.net.hosts.file (stubs/policy-server/hosts, which
 * names studio.example as 127.0.0.1) and javax.net.ssl.keyStore / trustStore (the key that the
 * build makes in target/policy-server.jks). Run alone: PolicyServer POLICY_FILE.
 */
package studio.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public final class PolicyServer {
    public static final String PATH = "/games/banana/ads/api.php";
    public static final String QUERY = "game=bananix";

    private final HttpsServer server;

    /** Starts serving through handler; the policy file's own server is PolicyServer(serving(file)). */
    public PolicyServer(HttpHandler handler) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", handler);
        server.start();
    }

    public static HttpHandler serving(Path policy) {
        return exchange -> {
            boolean ours = PATH.equals(exchange.getRequestURI().getPath())
                    && QUERY.equals(exchange.getRequestURI().getQuery());
            if (ours && Files.isRegularFile(policy)) reply(exchange, 200, Files.readAllBytes(policy));
            else reply(exchange, 404, new byte[0]);
        };
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new PolicyServer(serving(Paths.get(args[0])));
        System.out.println("Serving " + args[0] + " at https://studio.example" + PATH + "?" + QUERY);
    }
}
