/*
 * Stand-in for the IM server, which cannot be had here. It serves what the library calls, on
 * loopback:
 *   HTTP GET /getServer?key=<uid>             -> {"ok":"yes","server":"host:port","handshakeTime":n}
 *   HTTP GET /getOfflineMsg?id=&appKey=&version= -> {"results":[...]} newer than version, oldest
 *                                                first, or {"type":"version","version":v}
 *   TCP frames: 4-byte length (not counting itself), 2-byte header, 4-byte type, 4-byte sequence,
 *   body. AUTH(1) -> AUTH_REPLY(2), HANDSKAKE(3) -> HANDSKAKE_REPLY(4), SEND_MESSAGE(5) ->
 *   MESSAGE_REPLY(6); a reply body is {"ok":"yes"} or {"ok":"no","msg":...}. A message goes to the
 *   addressee's live connection as RECEIVE_MESSAGE(7), or is kept for getOfflineMsg.
 * It knows one app key and refuses an AUTH or getOfflineMsg with another.
 */
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IMServer implements Closeable {

    static final int AUTH = 1, AUTH_REPLY = 2, HANDSKAKE = 3, HANDSKAKE_REPLY = 4,
            SEND_MESSAGE = 5, MESSAGE_REPLY = 6, RECEIVE_MESSAGE = 7;

    private final String appKey;
    private final long handshakeTime;
    private final HttpServer http;
    private final ServerSocket sockets;
    private final Map<String, Connection> online = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> kept = new HashMap<>();
    private long lastVersion;

    /**
     * Starts on loopback, on free ports.
     *
     * @param appKey        the one app key this server accepts
     * @param handshakeTime the heartbeat interval it tells clients, in seconds
     */
    public IMServer(String appKey, long handshakeTime) throws IOException {
        this.appKey = appKey;
        this.handshakeTime = handshakeTime;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        sockets = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/getServer", this::getServer);
        http.createContext("/getOfflineMsg", this::getOfflineMsg);
        http.start();
        daemon("IMServer-accept", this::accept);
    }

    /** The base address of the HTTP side, to which the library's setting points. */
    public String getAddress() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    /** Closes the live connection of a user from the server's side. */
    public void disconnect(String uid) {
        Connection connection = online.remove(uid);
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            sockets.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : online.values()) {
            connection.close();
        }
    }

    private void getServer(HttpExchange exchange) throws IOException {
        String key = query(exchange).get("key");
        JSONObject answer = new JSONObject();
        try {
            if (key == null || key.isEmpty()) {
                answer.put("ok", "no").put("msg", "key is null");
            } else {
                answer.put("ok", "yes").put("server", sockets.getInetAddress().getHostAddress() + ":" + sockets.getLocalPort())
                        .put("handshakeTime", handshakeTime);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer.toString());
    }

    private void getOfflineMsg(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!appKey.equals(query.get("appKey"))) {
            respond(exchange, 403, "appKey is wrong");
            return;
        }
        long version = Long.parseLong(query.getOrDefault("version", "0"));
        JSONArray results = new JSONArray();
        long newest = version;
        synchronized (kept) {
            for (JSONObject message : kept.getOrDefault(query.get("id"), new ArrayList<JSONObject>())) {
                long v = message.optLong("version");
                if (v > version) {
                    results.put(message);
                    newest = Math.max(newest, v);
                }
            }
        }
        try {
            JSONObject answer = results.length() > 0 ? new JSONObject().put("results", results)
                    : new JSONObject().put("type", "version").put("version", newest);
            respond(exchange, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void accept() {
        while (!sockets.isClosed()) {
            try {
                Connection connection = new Connection(sockets.accept());
                daemon("IMServer-connection", connection::serve);
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized long nextVersion() {
        lastVersion = Math.max(System.currentTimeMillis(), lastVersion + 1);
        return lastVersion;
    }

    private static String reply(String refusal) {
        try {
            return refusal == null ? new JSONObject().put("ok", "yes").toString()
                    : new JSONObject().put("ok", "no").put("msg", refusal).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One client's socket; uid is set once its AUTH is accepted. */
    private final class Connection {

        private final Socket socket;
        private volatile String uid;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    ByteBuffer buffer = ByteBuffer.wrap(frame);
                    buffer.getShort();
                    int type = buffer.getInt();
                    int sequence = buffer.getInt();
                    byte[] body = new byte[buffer.remaining()];
                    buffer.get(body);
                    handle(type, sequence, new String(body, StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                close();
            } finally {
                if (uid != null) {
                    online.remove(uid, this);
                }
            }
        }

        private void handle(int type, int sequence, String body) throws IOException, JSONException {
            if (type == AUTH) {
                JSONObject login = new JSONObject(body);
                if (!appKey.equals(login.optString("appkey"))) {
                    write(AUTH_REPLY, sequence, reply("appkey is wrong"));
                    return;
                }
                uid = login.getString("objectId");
                online.put(uid, this);
                write(AUTH_REPLY, sequence, reply(null));
            } else if (type == HANDSKAKE) {
                write(HANDSKAKE_REPLY, sequence, reply(uid == null ? "not authorized" : null));
            } else if (type == SEND_MESSAGE) {
                write(MESSAGE_REPLY, sequence, reply(uid == null ? "not authorized" : deliver(new JSONObject(body))));
            }
        }

        /** Delivers or keeps a message; gives the refusal, or null. */
        private String deliver(JSONObject outgoing) throws JSONException {
            String toId = outgoing.optString("toId");
            if (toId.isEmpty()) {
                return "toId is null";
            }
            JSONObject incoming = new JSONObject().put("version", nextVersion()).put("fromId", uid)
                    .put("type", outgoing.optString("type")).put("subType", outgoing.optInt("subType"))
                    .put("content", outgoing.optString("content")).put("extra", outgoing.optString("extra"));
            Connection addressee = online.get(toId);
            try {
                if (addressee != null) {
                    addressee.write(RECEIVE_MESSAGE, 0, incoming.toString());
                    return null;
                }
            } catch (IOException e) {
                online.remove(toId, addressee);
            }
            synchronized (kept) {
                kept.computeIfAbsent(toId, k -> new ArrayList<JSONObject>()).add(incoming);
            }
            return null;
        }

        synchronized void write(int type, int sequence, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(14 + bytes.length);
            frame.putInt(10 + bytes.length).putShort((short) 1).putInt(type).putInt(sequence).put(bytes);
            socket.getOutputStream().write(frame.array());
            socket.getOutputStream().flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
