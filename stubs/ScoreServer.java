/*
 * Stand-in for the game's score server (and the WAP gateway in front of it), which cannot be had.
 * It is not part of the game. Scores are kept in memory per gameid while it runs.
 *
 * Start: java stubs/ScoreServer.java <port>      (listens on 127.0.0.1:<port>)
 * The game reaches it with -Dscore.gateway=127.0.0.1:<port>.
 *
 * GET /integral/?type=upload&realname=&gameid=&cmode=&integral=&pagesize=&proid=&mobile=
 *     stores the score and answers the page (of pagesize rows) that holds it.
 * GET /integral/?type=query&gameid=&pagesize=&page=
 *     answers that page.
 * Reply: <SUCCESS>1</SUCCESS><HIGHSCORE>page|total$rank|name|score$...</HIGHSCORE>, rows best first.
 * A request it cannot serve answers <SUCCESS>0</SUCCESS>.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    // gameid -> rows of {name, score}, best first; equal scores keep the order they came in
    static final Map<String, List<String[]>> scores = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/integral/", exchange -> {
            String reply;
            try {
                reply = answer(params(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                reply = "<SUCCESS>0</SUCCESS>";
            }
            System.out.println(exchange.getRequestURI() + " -> " + reply);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ScoreServer (stand-in) on 127.0.0.1:" + port);
    }

    // The game sends a typed '+' as %2b, so a '+' left in a value is a plus.
    static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String answer(Map<String, String> p) {
        String gameId = p.get("gameid");
        if (gameId == null || gameId.isEmpty()) {
            return "<SUCCESS>0</SUCCESS>";
        }
        int pageSize = Integer.parseInt(p.get("pagesize"));
        List<String[]> rows = scores.computeIfAbsent(gameId, k -> new ArrayList<>());
        int page;
        if ("upload".equals(p.get("type"))) {
            int score = Integer.parseInt(p.get("integral"));
            int at = 0;
            while (at < rows.size() && Integer.parseInt(rows.get(at)[1]) >= score) {
                at++;
            }
            page = at / pageSize + 1;
            rows.add(at, new String[] {p.getOrDefault("realname", ""), String.valueOf(score)});
        } else if ("query".equals(p.get("type"))) {
            page = Integer.parseInt(p.get("page"));
        } else {
            return "<SUCCESS>0</SUCCESS>";
        }
        StringBuilder sb = new StringBuilder("<SUCCESS>1</SUCCESS><HIGHSCORE>").append(page).append('|').append(rows.size());
        for (int i = (page - 1) * pageSize; i < rows.size() && i < page * pageSize; i++) {
            sb.append('$').append(i + 1).append('|').append(rows.get(i)[0]).append('|').append(rows.get(i)[1]);
        }
        return sb.append("</HIGHSCORE>").toString();
    }
}
