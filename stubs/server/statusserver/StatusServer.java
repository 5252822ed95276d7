// Stand-in for the status server that the widget's SensorspyDataRetriever posts to, which can't be
// had here. It listens on 127.0.0.1 only. POST /api/widgetstatus takes the JSON that the app sends
// (its stored auth object, with token and username, plus ts), looks the account up by token and
// username in a data file (accounts.json beside this folder) and answers
// {"status": 200, "ts": "<now>", "data": [that account's devices]}; an unknown account gets 401.
// Start: see README.
package statusserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusServer {
    private final JSONArray accounts;
    private final HttpServer server;

    public StatusServer(int port, Path accountsFile) throws IOException, JSONException {
        accounts = new JSONArray(new String(Files.readAllBytes(accountsFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/widgetstatus", this::status);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/widgetstatus";
    }

    private void status(HttpExchange exchange) throws IOException {
        int code = 405;
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject account = account(request.optString("token"), request.optString("username"));
                code = 401;
                if (account != null) {
                    code = 200;
                    answer = new JSONObject()
                            .put("status", 200)
                            .put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                            .put("data", account.getJSONArray("devices"))
                            .toString();
                }
            } catch (JSONException e) {
                code = 400;
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject account(String token, String username) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("token").equals(token) && account.getString("username").equals(username)) {
                return account;
            }
        }
        return null;
    }

    /** Arguments: the port, then the accounts file. */
    public static void main(String[] args) throws Exception {
        StatusServer server = new StatusServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Status server stand-in at " + server.url());
    }
}
