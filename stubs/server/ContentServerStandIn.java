/*
 * Stand-in for the beacon content server, the REST server that BeaconContent and
 * BeaconContentService talk to. It is not that server: a small replacement on this machine's
 * loopback that serves the app keys, beacons and push messages of a data file
 * (content-server.json beside it) and records the detection log and battery levels it is sent.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Result_content;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;

public class ContentServerStandIn {
    /** The data file: beacons by app key, push messages by beacon id. */
    static class Data {
        Map<String, List<AppBeacon>> apps;
        Map<String, Push_message> push_messages;
    }

    static class Request {
        Map<String, String> args;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;

    public final List<Map<String, String>> pushRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> detectLog = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> batteryLevels = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Binds 127.0.0.1 on the port (0: any free port) and starts serving. */
    public ContentServerStandIn(String dataFile, int port) throws IOException {
        data = gson.fromJson(Files.readString(Path.of(dataFile)), Data.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/rest/beacons/get_beacons_withkey", exchange -> {
            List<AppBeacon> beacons = data.apps.get(args(exchange).get("key"));
            Beacon_list list = new Beacon_list();
            if (beacons == null) {
                list.result = "0";
                list.error_msg = "unknown app key";
            } else {
                list.result = "1";
                list.result_content = new Result_content();
                list.result_content.listBeacons = beacons;
            }
            answer(exchange, gson.toJson(list));
        });
        server.createContext("/api/rest/notifications/push_message_by_id", exchange -> {
            Map<String, String> args = args(exchange);
            pushRequests.add(args);
            Push_message message = data.push_messages.get(args.get("beacon_id"));
            if (message == null) {
                message = new Push_message();
                message.result = "0";
                message.error_msg = "no push message assigned to beacon " + args.get("beacon_id");
            }
            answer(exchange, gson.toJson(message));
        });
        server.createContext("/api/rest/beacons/beacon_detect_log", exchange -> {
            Map<String, String> args = args(exchange);
            detectLog.add(args);
            System.out.println("[content server] detect log: " + args);
            answer(exchange, "1");
        });
        server.createContext("/wifi/beacon_update_power", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
            }
            batteryLevels.add(query);
            System.out.println("[content server] battery level: " + query);
            answer(exchange, "OK");
        });
        server.start();
    }

    /** host:port, the form BeaconContent and the service's server_ip take. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> args(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            Request request = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Request.class);
            return request == null || request.args == null ? new HashMap<String, String>() : request.args;
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
