// A stand-in for the carrier's licence server (the descriptor's MRC-Server, read by LicenseCanvas)
// and its subscription server (Glu-AP-URL, read by GameData.fetchUrl). Neither server is
// reachable from here, so this one refuses: it answers every request with status 200 and the
// body "1", which LicenseCanvas reads as result 1 (not licensed) and fetchUrl as a refusal
// (false). It logs the path and query of each request it gets.
//
// Start: java stubs/LicenceServer.java [port]      (default port 8765, on 127.0.0.1 only)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer {
    /** The path and query of each request, in the order they came. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private LicenceServer() {
    }

    /** Starts the stand-in on 127.0.0.1 at port (0: any free port); returns the server. */
    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().toString();
            requests.add(query);
            System.out.println("request " + query);
            byte[] body = "1".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("refusing every request on http://127.0.0.1:" + port + "/");
    }
}
