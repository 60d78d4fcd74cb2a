package example.packs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands for the icon-pack server that the code names by address (packs.example): it serves the
 * pack list (notifications_list.txt) and the files the list points at (pack APKs, thumbnails)
 * from a folder on this machine, over HTTP on a free port of this machine's loopback address.
 * The app reaches it through the pack-list setting (at_download_packs.PREFS_PACKS_LIST_URL).
 */
public final class PackServer {
    private final HttpServer server;

    /** Starts serving the files under folder. */
    public PackServer(File folder) throws IOException {
        final String root = folder.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The server's address, ending in a slash: a file's address is this plus its name. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
