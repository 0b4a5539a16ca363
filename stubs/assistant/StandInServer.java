/*
 * Stand-in for the assistant server, which is not rebuilt here: the real one understands speech
 * and answers questions. This one is a Socket.IO server on 127.0.0.1 with a small user list; the
 * first word of a question picks the answer event and the rest gives its arguments, so that each
 * event SHE handles can be asked for by voice. The audio URLs it hands out point at itself and
 * name the text; it serves no audio.
 * Start alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=assistant.StandInServer [-Dexec.args=PORT]
 */
package assistant;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final String base;
    public final SocketIOServer server;

    public StandInServer(int port) {
        addUser("sam", "sam123", "Sam", "Lee", "sam@example.com");
        addUser("alex", "alex123", "Alex", "Kim", "alex@example.com");
        base = "http://127.0.0.1:" + port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("clientAuth", Object.class, (client, data, ack) -> {
            Map<String, Object> user = user(data);
            if (user == null) client.sendEvent("clientauthnok");
            else client.sendEvent("clientauthok", json(user));
        });
        server.addEventListener("search", Object.class, (client, data, ack) -> {
            Map<String, Object> user = user(data);
            if (user == null) client.sendEvent("clientauthnok");
            else answer(client, user, (Map<?, ?>) data);
        });
        server.addEventListener("speakIt", Object.class, (client, data, ack) ->
                client.sendEvent("audioout", audio("speak", ((Map<?, ?>) data).get("tts"))));
        server.addEventListener("locations", Object.class, (client, data, ack) -> {
            Map<String, Object> user = user(data);
            if (user == null) return;
            user.put("locations", ((Map<?, ?>) data).get("locs"));
            System.out.println("locations of " + user.get("id") + ": " + user.get("locations"));
        });
    }

    private void addUser(String id, String pwd, String firstName, String lastName, String email) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.put("email", email);
        users.put(id, user);
        passwords.put(id, pwd);
    }

    // the user whose id and pwd the message holds, or null
    private Map<String, Object> user(Object data) {
        Map<?, ?> m = (Map<?, ?>) data;
        Object pwd = m.get("pwd");
        return pwd != null && pwd.equals(passwords.get(m.get("id"))) ? users.get(m.get("id")) : null;
    }

    private void answer(SocketIOClient client, Map<String, Object> user, Map<?, ?> data) throws Exception {
        String q = String.valueOf(data.get("q")).trim();
        String[] words = q.split("\\s+", 2);
        String word = words[0].toLowerCase();
        String rest = words.length > 1 ? words[1] : "";
        String[] next = rest.split("\\s+", 2);
        String after = next.length > 1 ? next[1] : "";
        if (word.equals("turn") && !rest.matches("on|off")) word = "";
        if (word.equals("location") && !rest.matches("[0-9]+")) word = "";
        String name = user.get("firstName") + " " + user.get("lastName");
        switch (word) {
            case "call": client.sendEvent("call", rest); break;
            case "play": client.sendEvent("playSong", rest, base + "/songs/" + encode(rest) + ".mp3"); break;
            case "text":
                if (next[0].matches("\\+?[0-9]+")) client.sendEvent("sendSMS", next[0], after);
                else client.sendEvent("sendSMS", "", rest);
                break;
            case "email": client.sendEvent("sendEmail", name, user.get("email"), next[0], "Message from " + name, after); break;
            case "open": client.sendEvent("launchurl", rest); break;
            case "navigate": client.sendEvent("launchnav", "geo:0,0?q=" + encode(rest)); break;
            case "weather": client.sendEvent("updateweather", json(Map.of("latlong", data.get("latlong"), "time", data.get("time")))); break;
            case "translate": client.sendEvent("translation", audio("translate", rest)); break;
            case "turn": client.sendEvent("control", rest); break;
            case "location": client.sendEvent("location", Integer.parseInt(rest)); break;
            case "locations": client.sendEvent("locationConfig"); break;
            case "cards": client.sendEvent("updatecards", json(user)); break;
            default:
                String reply = "You asked: " + q;
                client.sendEvent("updatechat", q, "in");
                client.sendEvent("updatechat", reply, "out");
                client.sendEvent("updateresult", json(Map.of("q", q, "answer", reply)));
        }
    }

    private String audio(String kind, Object text) {
        return base + "/" + kind + "?text=" + encode(String.valueOf(text));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String json(Object o) throws Exception {
        return JSON.writeValueAsString(o);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        System.out.println("stand-in assistant server on " + standIn.base);
    }
}
