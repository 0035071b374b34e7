/*
 * Stand-in for the licence server that ValidateKeyController asks (notifyDomain at
 * http://license-server.example/). That server can't be had here; this one refuses every request,
 * whatever it is sent, so the licence check never passes.
 *
 * Run: java stubs/LicenceServer.java [port, default 80]. The program reaches it only where the host
 * name license-server.example maps to this machine (hosts file); elsewhere the failed lookup ends
 * the same way, with the address screen's alert.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"This domain is not licensed.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Licence stand-in refusing on 127.0.0.1:" + port);
    }
}
