// A stand-in for the game's server, in memory: java stubs/GameServer.java listens on 127.0.0.1:18650
// (the app's server setting) and answers a JSON object, or 400 and a short message.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    static Set<String> accounts = new HashSet<>();
    static Map<String, String> users = new HashMap<>();
    static Map<String, LocalDate> births = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18650), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
            }
            String reply = answer(exchange.getRequestURI().getPath(), form);
            exchange.sendResponseHeaders(reply.startsWith("{") ? 200 : 400, 0);
            exchange.getResponseBody().write(reply.getBytes(UTF_8));
            exchange.close();
        });
        server.start();
    }

    static String answer(String path, Map<String, String> form) {
        String openId = form.get("openId");
        String user = users.get(form.get("token"));
        LocalDate birth = births.get(user);
        if (path.equals("/user/register") && accounts.add(openId)) {
            return "{}";
        }
        if (path.equals("/user/login") && accounts.contains(openId)) {
            String token = UUID.randomUUID().toString();
            users.put(token, openId);
            return "{\"token\":\"" + token + "\"}";
        }
        if (path.equals("/user/info") && user != null) {
            boolean young = birth == null || birth.plusYears(18).isAfter(LocalDate.now());
            return "{\"hasFcm\":" + (birth == null ? 0 : 1) + ",\"isYoung\":" + (young ? 1 : 0) + "}";
        }
        String id = form.getOrDefault("id", "");
        if (path.equals("/user/submit-fcm") && user != null && id.length() == 18) {
            LocalDate born;
            try {
                born = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            } catch (RuntimeException e) {
                return "refused";
            }
            if (!born.isAfter(LocalDate.now())) {
                births.put(user, born);
                return "{}";
            }
        }
        return "refused";
    }
}
