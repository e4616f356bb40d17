// Stand-in for the app's own API server, not the real one. GET /api/home/<URL-safe Base64 of a
// URL>/<encoding> answers that URL's body, read in that encoding, as UTF-8. Port: as in base_url.
package apistandin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ApiServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/home/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            try (InputStream in = new URL(new String(Base64.getUrlDecoder().decode(path[3]), StandardCharsets.UTF_8)).openStream();
                 OutputStream out = exchange.getResponseBody()) {
                byte[] body = new String(in.readAllBytes(), path[4]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
