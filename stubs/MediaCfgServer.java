/*
 * Stand-in for the media config back end, which can't be had here. It answers the request that
 * cn.welmefen.control.a.c sends (form params, game_id among them) with
 * {"code":0,"msg":"ok","data":<the game's media config>}, read from media-cfg.json, whose top-level
 * keys are game ids; an unknown game_id gets {"code":1,"msg":"unknown game_id ..."}.
 *
 * Run from the project root: java stubs/MediaCfgServer.java [port, default 8002] [config file]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MediaCfgServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8002;
        String cfgFile = args.length > 1 ? args[1] : "stubs/media-cfg.json";
        String cfg = new String(Files.readAllBytes(Paths.get(cfgFile)), StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            String gameId = "";
            for (String pair : body.toString("UTF-8").split("&")) {
                if (pair.startsWith("game_id=")) {
                    gameId = URLDecoder.decode(pair.substring("game_id=".length()), "UTF-8");
                }
            }
            String gameCfg = member(cfg, gameId);
            String answer = gameCfg == null
                    ? "{\"code\":1,\"msg\":\"unknown game_id " + gameId.replaceAll("[\"\\\\]", "") + "\"}"
                    : "{\"code\":0,\"msg\":\"ok\",\"data\":" + gameCfg + "}";
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " game_id=" + gameId
                    + " -> " + answer.replaceAll("\\s+", " "));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        System.out.println("media config server on port " + port + ", config " + cfgFile);
    }

    /** The JSON text of the top-level object's member named key, or null when it has none. */
    static String member(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '"') {
                int end = stringEnd(json, i);
                int next = skipSpace(json, end + 1);
                if (depth == 1 && next < json.length() && json.charAt(next) == ':'
                        && json.substring(i + 1, end).equals(key)) {
                    int start = skipSpace(json, next + 1);
                    return json.substring(start, valueEnd(json, start)).trim();
                }
                i = end;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            }
        }
        return null;
    }

    /** The index just past the value that starts at start. */
    private static int valueEnd(String json, int start) {
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '"') {
                i = stringEnd(json, i);
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                if (--depth <= 0) {
                    return depth == 0 ? i + 1 : i;
                }
            } else if (ch == ',' && depth == 0) {
                return i;
            }
        }
        return json.length();
    }

    /** The index of the quote that closes the string opening at start. */
    private static int stringEnd(String json, int start) {
        int i = start + 1;
        while (i < json.length() && json.charAt(i) != '"') {
            i += json.charAt(i) == '\\' ? 2 : 1;
        }
        return i;
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }
}
