// A stand-in for the game's server, which can't be had here: accounts, tokens and real-name checks, in memory.
// Run: java stubs/GameServer.java (on 127.0.0.1:18650, the app's server setting). It takes form posts and
// answers a JSON object, or a refusal: status 400 and a short message. The tests start it in their own JVM.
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
    static Map<String, String> users = new HashMap<>(); // by token
    static Map<String, LocalDate> births = new HashMap<>(); // by user, from the ID of the real-name check

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18650), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
            }
            String reply = answer(exchange.getRequestURI().getPath(), form);
            byte[] bytes = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(reply.startsWith("{") ? 200 : 400, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static String answer(String path, Map<String, String> form) {
        String openId = form.get("openId");
        if (path.equals("/user/register")) {
            return accounts.add(openId) ? "{}" : "account exists";
        }
        if (path.equals("/user/login")) {
            if (!accounts.contains(openId)) {
                return "unknown account";
            }
            String token = UUID.randomUUID().toString();
            users.put(token, openId);
            return "{\"token\":\"" + token + "\"}";
        }
        String user = users.get(form.get("token"));
        LocalDate birth = births.get(user);
        if (path.equals("/user/info") && user != null) {
            boolean young = birth == null || birth.plusYears(18).isAfter(LocalDate.now());
            return "{\"hasFcm\":" + (birth == null ? 0 : 1) + ",\"isYoung\":" + (young ? 1 : 0) + "}";
        }
        String id = form.getOrDefault("id", "");
        try {
            birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return "an ID has 18 characters with a real birth date";
        }
        if (!path.equals("/user/submit-fcm") || user == null || id.length() != 18 || birth.isAfter(LocalDate.now())) {
            return "refused";
        }
        births.put(user, birth);
        return "{}";
    }
}
