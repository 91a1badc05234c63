package com.valretro.app.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The socket.io side of the server replacement: Engine.IO 4 over HTTP long-polling (the transport the app's
 * socket uses), Socket.IO 4 packets on the default namespace. Clients join rooms with the events
 * "login" (room = the payload) and leave them with "logout"; the server pushes events to a room or to all.
 */
final class SocketIoPolling implements HttpHandler {
    private static final char SEP = 0x1e;

    private static final class Client {
        final String sid = UUID.randomUUID().toString();
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        final Set<String> rooms = ConcurrentHashMap.newKeySet();
        volatile boolean closed;
    }

    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    /** Events the clients emitted, oldest first: [event, payload]. */
    final List<String[]> received = new ArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String sid = param(query, "sid");
        if (sid == null) {
            Client c = new Client();
            clients.put(c.sid, c);
            send(ex, 200, "0{\"sid\":\"" + c.sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000,\"maxPayload\":1000000}");
            return;
        }
        Client c = clients.get(sid);
        if (c == null || c.closed) {
            send(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String packet : body.split(String.valueOf(SEP))) onPacket(c, packet);
            send(ex, 200, "ok");
            return;
        }
        List<String> packets = new ArrayList<>();
        try {
            String first = c.out.poll(20, TimeUnit.SECONDS);
            // Pings go out only as the filler of a GET that waited 20 s with nothing queued, and
            // pongs are ignored, so a silent client is never dropped, unlike Engine.IO, which
            // pings every pingInterval and closes a session whose pong misses pingTimeout.
            packets.add(first == null ? "2" : first);
            c.out.drainTo(packets);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            packets.add("6");
        }
        send(ex, 200, String.join(String.valueOf(SEP), packets));
    }

    private void onPacket(Client c, String packet) {
        if (packet.isEmpty()) return;
        char type = packet.charAt(0);
        if (type == '1') {
            c.closed = true;
            clients.remove(c.sid);
        } else if (type == '4' && packet.length() > 1) {
            char sio = packet.charAt(1);
            // A connect is answered on the default namespace whatever namespace the packet names,
            // unlike Socket.IO, which answers on the named one.
            if (sio == '0') {
                c.out.add("40{\"sid\":\"" + UUID.randomUUID() + "\"}");
            } else if (sio == '1') {
                c.rooms.clear();
            } else if (sio == '2') {
                JsonArray args = JsonParser.parseString(packet.substring(packet.indexOf('['))).getAsJsonArray();
                String event = args.get(0).getAsString();
                JsonElement payload = args.size() > 1 ? args.get(1) : null;
                String value = payload == null ? "" : payload.isJsonPrimitive() ? payload.getAsString() : payload.toString();
                synchronized (received) {
                    received.add(new String[]{event, value});
                }
                if ("login".equals(event)) c.rooms.add(value);
                if ("logout".equals(event)) c.rooms.remove(value);
            }
        }
    }

    /** Sends [event] with [payload] to the clients in [room], or to every client when room is null. */
    void emit(String room, String event, Object payload) {
        String packet = "42" + gson.toJson(List.of(event, payload));
        for (Client c : clients.values()) {
            if (room == null || c.rooms.contains(room)) c.out.add(packet);
        }
    }

    int connectedClients() {
        return clients.size();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) return part.substring(eq + 1);
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
