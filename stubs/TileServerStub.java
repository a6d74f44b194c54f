// Stand-in for an outside OSM raster tile server (e.g. tile.openstreetmap.org), for local runs and tests.
// Answers GET /{z}/{x}/{y}.png with a drawn 256x256 PNG. Run: java stubs/TileServerStub.java <port>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class TileServerStub {

    private static final Pattern PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    /** Starts the server on localhost; port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            // Any z, x and y are drawn, even x or y of 2^z or more, for which the tile scheme has
            // no tile.
            byte[] body = m.matches() ? draw(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(m.matches() ? 200 : 404, m.matches() ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A tile coloured by its z/x/y, with a border and a diagonal, so neighbours differ. */
    static byte[] draw(int z, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((z * 40) % 256, (x * 70) % 256, (y * 110) % 256));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, 255, 255);
        g.drawLine(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Tile server stand-in on http://127.0.0.1:" + port + "/{z}/{x}/{y}.png");
    }
}
