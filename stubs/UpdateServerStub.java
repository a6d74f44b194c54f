// Stand-in for the maker's update server, which publishes the VERSION file read by the update check.
// Answers GET /VERSION with one version line. Run: java stubs/UpdateServerStub.java <port> [version]
// (without a version it serves stubs/VERSION). Update URL setting: http://127.0.0.1:<port>/VERSION
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServerStub {

    /** Starts the server on localhost, serving the given version; port 0 picks a free port. */
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/VERSION");
            byte[] body = (version.trim() + "\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String version = args.length > 1 ? args[1] : Files.readString(Path.of("stubs/VERSION"));
        start(port, version);
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + "/VERSION serving " + version.trim());
    }
}
