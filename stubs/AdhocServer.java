// Stand-in for the AdHoc experiment server and the SDK's release feed (JDK only): experiments and the latest
// SDK version come from stubs/adhoc_server.properties. Run by hand: java stubs/AdhocServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdhocServer {

    public static void main(String[] args) throws IOException {
        start(23462, "stubs/adhoc_server.properties");
    }

    /** POST /debug/<id> forces the client into the experiment, DELETE /debug takes it out, GET /flags tells it. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        Map<String, String> forced = new ConcurrentHashMap<>(); // client id -> experiment id
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Matcher query = Pattern.compile("(?:^|&)client_id=([^&]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            String id = null, error = "客户端不在任何实验中";
            if (!query.find()) {
                send(exchange, 400, "{\"error\":\"缺少client_id\"}");
                return;
            } else if (request.equals("GET /releases/latest")) {
                send(exchange, 200, "{\"tag_name\":\"" + data.getProperty("latest_version") + "\"}");
                return;
            }
            String client = query.group(1);
            if (request.startsWith("POST /debug/")) {
                id = request.substring("POST /debug/".length());
                if (data.containsKey("experiment." + id)) {
                    forced.put(client, id);
                } else {
                    error = "实验不存在：" + id;
                    id = null;
                }
            } else if (request.equals("DELETE /debug")) {
                id = forced.remove(client);
            } else if (request.equals("GET /flags")) {
                id = forced.get(client);
            } else {
                error = "没有这个接口";
            }
            send(exchange, id == null ? 404 : 200, id == null ? "{\"error\":\"" + error + "\"}"
                    : request.startsWith("DELETE") ? "" : "{\"experiment_id\":\"" + id + "\",\"experiment_name\":\"" + data.getProperty("experiment." + id) + "\"}");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
