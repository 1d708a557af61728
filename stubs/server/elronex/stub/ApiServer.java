package elronex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the station's API server, which can't be had here: on 127.0.0.1 it answers
 * GET /NAME with the file NAME.json of the folder it is given (404 when there is none), so the
 * app computes every screen from data that a user or a test writes.
 * Run alone: java elronex.stub.ApiServer FOLDER [PORT]
 */
public class ApiServer {

    private final HttpServer server;
    /**
     * The paths asked for, in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ApiServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            requests.add(exchange.getRequestURI().getPath());
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1) + ".json");
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "{}".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The address to set as Constants.API_URL.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API replacement serving " + args[0] + " at " + server.url());
    }
}
