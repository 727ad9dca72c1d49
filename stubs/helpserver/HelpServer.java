// Stand-in for the QuickMemo help API server (POST /api/v1/user/help), which can't be had here.
// Plain Java with no Android code; run it on this machine with
//   java stubs/helpserver/HelpServer.java <port> <file>
// and start the app with -Dquickmemo.host=http://127.0.0.1:<port>. It takes the form fields email,
// device, version and content (application/x-www-form-urlencoded), appends each message to <file>
// and answers {"success":true}, or {"success":false,"reason":"..."} when a field is missing.
package helpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HelpServer {
    static final String PATH = "/api/v1/user/help";
    static final String[] FIELDS = {"email", "device", "version", "content"};

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java HelpServer.java <port> <file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("help API on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    /** Starts the server on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port, final File file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            try {
                if (!PATH.equals(exchange.getRequestURI().getPath())) {
                    reply(exchange, 404, "{\"success\":false,\"reason\":\"not found\"}");
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "{\"success\":false,\"reason\":\"POST only\"}");
                } else {
                    Map<String, String> form = parseForm(exchange.getRequestBody());
                    for (String field : FIELDS) {
                        String value = form.get(field);
                        if (value == null || value.isEmpty()) {
                            reply(exchange, 200, "{\"success\":false,\"reason\":\"missing " + field + "\"}");
                            return;
                        }
                    }
                    append(file, form);
                    reply(exchange, 200, "{\"success\":true}");
                }
            } catch (Exception e) {
                reply(exchange, 500, "{\"success\":false,\"reason\":\"server error\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
        return form;
    }

    static synchronized void append(File file, Map<String, String> form) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write("--- " + new Date() + "\n");
            for (String field : FIELDS) {
                w.write(field + ": " + form.get(field).trim() + "\n");
            }
            w.write("\n");
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
