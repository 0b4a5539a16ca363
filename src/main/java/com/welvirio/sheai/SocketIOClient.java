package com.welvirio.sheai;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

// SHE's link to the assistant server; the Socket.IO protocol is io.socket's client,
// whose callbacks run on its own event thread and which reconnects by itself
public class SocketIOClient {
    public interface Handler {
        void onConnect();
        void on(String event, JSONArray arguments);
        void onJSON(JSONObject json);
        void onMessage(String message);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private final Socket socket;

    public SocketIOClient(URI uri, final Handler handler) {
        socket = IO.socket(uri);
        socket.on(Socket.EVENT_CONNECT, args -> handler.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> handler.onDisconnect(0, String.valueOf(args[0])));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> handler.onError(
                args[0] instanceof Exception ? (Exception) args[0] : new Exception(String.valueOf(args[0]))));
        socket.onAnyIncoming(args -> {
            JSONArray arguments = new JSONArray();
            for (int i = 1; i < args.length; i++) arguments.put(args[i]);
            handler.on(args[0].toString(), arguments);
        });
    }

    // no second connection while the client is connecting, connected or retrying
    public void connect() {
        if (!socket.isActive()) socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }

    // false when not connected; the arguments go out one by one
    public boolean emit(String event, JSONArray arguments) throws JSONException {
        if (!socket.connected()) return false;
        Object[] args = new Object[arguments.length()];
        for (int i = 0; i < args.length; i++) args[i] = arguments.get(i);
        socket.emit(event, args);
        return true;
    }
}
