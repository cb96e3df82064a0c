/*
 * Stand-in for the Pnote push server, which can't be had here: an HTTP server on this machine's
 * loopback that keeps the registered devices and the reads, refuses (403) a request whose app id, key
 * or secret differ from the ones it was started with, and prints what it handled.
 */
package pnote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PnoteServer implements HttpHandler
{
    /** Registered devices: token to what was registered with it. */
    public final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** Message ids read, in order. */
    public final List<String> reads = Collections.synchronizedList(new ArrayList<String>());
    /** What it handled, as printed, in order. */
    public final List<String> handled = Collections.synchronizedList(new ArrayList<String>());

    private final String appId;
    private final String appKey;
    private final String secret;
    private HttpServer server;

    public PnoteServer(String appId, String appKey, String secret)
    {
        this.appId = appId;
        this.appKey = appKey;
        this.secret = secret;
    }

    /** Starts on a free port of the loopback address; gives the server's URL. */
    public String start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String token = params.get("token");

        int status;
        if (!"POST".equals(exchange.getRequestMethod()))
            status = 405;
        else if (!appId.equals(params.get("app_id")) || !appKey.equals(params.get("app_key")) || !secret.equals(params.get("secret")))
            status = 403;
        else if (path.equals("/regist") && token != null && !token.isEmpty())
        {
            devices.put(token, params);
            status = 200;
        }
        else if (path.equals("/read") && devices.containsKey(token))
        {
            reads.add(params.get("mid"));
            status = 200;
        }
        else if (path.equals("/unregist") && devices.remove(token) != null)
            status = 200;
        else
            status = 404;

        params.remove("secret");
        exchange.sendResponseHeaders(status, -1);
        handled.add(path + " " + params + " -> " + status);
        System.out.println("Pnote server: " + handled.get(handled.size() - 1));
        exchange.close();
    }
}
