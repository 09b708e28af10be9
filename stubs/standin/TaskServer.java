/*
 * Stand-in for the task server, the web app's backend (not part of this project): a WebSocket
 * server on Java-WebSocket serving /ws on loopback. It keeps each connection under the value of
 * its userId query parameter, and push(userId, text) sends the text to that user's connections.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskServer extends WebSocketServer {

    private final Map<String, List<WebSocket>> users = new ConcurrentHashMap<>();

    public TaskServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public void push(String userId, String text) {
        for (WebSocket conn : users.getOrDefault(userId, List.of())) {
            conn.send(text);
        }
    }

    public boolean isConnected(String userId) {
        return !users.getOrDefault(userId, List.of()).isEmpty();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String userId = null;
        if ("/ws".equals(uri.getPath()) && uri.getQuery() != null) {
            for (String param : uri.getQuery().split("&")) {
                if (param.startsWith("userId=")) {
                    userId = param.substring("userId=".length());
                }
            }
        }
        if (userId == null) {
            conn.close();
            return;
        }
        users.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>()).add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (List<WebSocket> conns : users.values()) {
            conns.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
