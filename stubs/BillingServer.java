// Stand-in for the billing server, which can't be had here: a plain HTTP server on the
// address RequestConfig names. It answers every purchase request unpaid (402) unless a
// test's own call to setPaid(true) has set it to paid; then it answers paid (200).
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class BillingServer {
    private static boolean paid = false;
    private static int requests = 0;
    private final HttpServer server;

    public BillingServer() throws IOException {
        String host = RequestConfig.host;
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(RequestConfig.path, exchange -> {
            synchronized (BillingServer.class) {
                requests++;
            }
            exchange.sendResponseHeaders(paid ? 200 : 402, -1);
            exchange.close();
        });
        server.start();
    }

    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public static synchronized int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new BillingServer();
        System.out.println("billing stand-in on " + RequestConfig.host + RequestConfig.path + ", answering unpaid");
    }
}
