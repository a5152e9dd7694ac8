// Stand-in for the app's server (it can't be had here): a plain JDK HTTP server on 127.0.0.1 with
// in-memory state. Each method takes JSON and answers {"data": ...} or {"error": "<code>"};
// image/w640h640/<picture> serves the files beside this one. What a number shows comes from
// profiles.tsv; an unknown number shows nothing and the default avatar.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    public static final int PORT = 18089;
    public static final String DEFAULT_PICTURE = "images/avatar.png";
    static final File DIR = new File("stubs/server");
    static final int PAGE_SIZE = 30;
    static final int ADDITIONAL_PER_DAY = 5;
    static final int MAX_FOLLOWS = 3;

    private HttpServer http;
    private final int quota;
    private final Map<String, String[]> profiles = new HashMap<>();
    private final Map<String, User> usersByHash = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final List<String> numbers = new ArrayList<>();
    private final Map<Integer, JSONObject> queries = new HashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private int nextId = 1;

    static class User {
        int id;
        String token = UUID.randomUUID().toString();
        boolean premium;
        JSONObject purchase;
        int left;
        String additionalDay = "";
        int additionalUsed;
        final List<JSONObject> follows = new ArrayList<>();
    }

    // quota: the normal queries each new user starts with.
    public ApiServer(int quota) throws IOException {
        this.quota = quota;
        for (String line : Files.readAllLines(new File(DIR, "profiles.tsv").toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                profiles.put(line.split("\t")[0], line.split("\t", -1));
    }

    // Serves on 127.0.0.1:port until stop; the state outlives a stop.
    public ApiServer listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("image/w640h640/")) {
                File file = new File(DIR, path.substring("image/w640h640/".length()));
                if (path.contains("..") || !file.isFile())
                    send(exchange, 404, "image/png", new byte[0]);
                else
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                return;
            }
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            Object answer;
            try {
                answer = call(path, request);
            } catch (ApiError e) {
                send(exchange, 200, "application/json", new JSONObject().put("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object call(String method, JSONObject in) throws JSONException, ApiError {
        if (method.equals("app.user.register")) {
            String hash = in.getString("unique_device_hash");
            User user = usersByHash.get(hash);
            if (user == null) {
                user = new User();
                user.id = nextId++;
                user.left = quota;
                usersByHash.put(hash, user);
                users.put(user.id, user);
            }
            return new JSONObject().put("user_id", user.id).put("access_token", user.token);
        }
        User user = users.get(in.optInt("user_id"));
        if (user == null || !user.token.equals(in.optString("access_token")))
            throw new ApiError("unauthorized");
        switch (method) {
            case "app.user.update":
                return new JSONObject();
            case "app.user.subscribe":
                user.purchase = new JSONObject(in.getString("data"));
                user.premium = true;
                return new JSONObject();
            case "app.number.get_limit":
                return new JSONObject().put("left_limit", user.left);
            case "app.number.query":
                return query(user, in);
            case "app.number.result":
                return result(user, in.getInt("query_id"));
            case "app.number.get_logs":
                return logs(user, in);
            case "app.number.subscribe":
                return subscribe(user, in);
            case "app.number.unsubscribe":
                for (JSONObject follow : user.follows)
                    if (follow.getInt("sub_id") == in.getInt("sub_id")) {
                        user.follows.remove(follow);
                        return new JSONObject();
                    }
                throw new ApiError("not_subscribed");
            case "app.number.get_numbers":
                return new JSONArray(user.follows);
            default:
                throw new ApiError("unknown_method");
        }
    }

    // The number asked for, by number (its digits) and name, or by number_id and name.
    private String number(JSONObject in) throws ApiError {
        String number = in.has("number_id") ? numberOf(in.optInt("number_id")) : in.optString("number").replaceAll("\\D", "");
        if (in.optString("name").trim().isEmpty() || number == null || !number.matches("\\d{6,15}"))
            throw new ApiError("wrong_number_or_empty_name");
        return number;
    }

    private String numberOf(int numberId) {
        return numberId >= 1 && numberId <= numbers.size() ? numbers.get(numberId - 1) : null;
    }

    private int numberId(String number) {
        if (!numbers.contains(number))
            numbers.add(number);
        return numbers.indexOf(number) + 1;
    }

    private JSONObject query(User user, JSONObject in) throws JSONException, ApiError {
        String number = number(in);
        if ("additional".equals(in.optString("query_type"))) {
            String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
            if (!today.equals(user.additionalDay)) {
                user.additionalDay = today;
                user.additionalUsed = 0;
            }
            if (user.additionalUsed >= ADDITIONAL_PER_DAY)
                throw new ApiError("additional_query_limit_exceeded");
            user.additionalUsed++;
        } else {
            if (user.left <= 0)
                throw new ApiError("query_limit_exceeded");
            user.left--;
        }
        int queryId = nextId++;
        queries.put(queryId, new JSONObject().put("user_id", user.id).put("name", in.getString("name"))
                .put("number", number).put("polls", 0));
        return new JSONObject().put("query_id", queryId);
    }

    // The first poll finds the result not ready yet; the next one gets the log row.
    private JSONObject result(User user, int queryId) throws JSONException, ApiError {
        JSONObject query = queries.get(queryId);
        if (query == null || query.getInt("user_id") != user.id)
            throw new ApiError("unknown_query");
        query.put("polls", query.getInt("polls") + 1);
        if (query.getInt("polls") == 1)
            throw new ApiError("not_ready");
        if (!query.has("log"))
            query.put("log", addLog(user, query.getString("name"), query.getString("number")));
        return query.getJSONObject("log");
    }

    private JSONObject addLog(User user, String name, String number) throws JSONException {
        String[] profile = profiles.get(number);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        JSONObject log = new JSONObject().put("user_id", user.id).put("name", name).put("number_id", numberId(number))
                .put("number", "+" + number)
                .put("status", profile == null ? "" : profile[1])
                .put("last_seen", profile == null ? "" : profile[2])
                .put("picture", profile == null ? DEFAULT_PICTURE : profile[3])
                .put("next_autoquery", format.format(new Date(System.currentTimeMillis() + 86400000L)))
                .put("date", format.format(new Date()));
        logs.add(0, log);
        return log;
    }

    private JSONArray logs(User user, JSONObject in) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject log : logs)
            if (log.getInt("user_id") == user.id && (!in.has("number_id") || log.getInt("number_id") == in.getInt("number_id")))
                found.add(log);
        int from = Math.max(in.optInt("page", 1) - 1, 0) * PAGE_SIZE;
        return new JSONArray(found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size())));
    }

    private JSONObject subscribe(User user, JSONObject in) throws JSONException, ApiError {
        if (!user.premium)
            throw new ApiError("not_a_premium_member");
        String number = number(in);
        int numberId = numberId(number);
        for (JSONObject follow : user.follows)
            if (follow.getInt("number_id") == numberId)
                throw new ApiError("already_subscribed");
        if (user.follows.size() >= MAX_FOLLOWS)
            throw new ApiError("maximum_subscription_exceeded");
        int subId = nextId++;
        user.follows.add(new JSONObject().put("sub_id", subId).put("number_id", numberId).put("name", in.getString("name")));
        addLog(user, in.getString("name"), number);
        return new JSONObject().put("sub_id", subId);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static class ApiError extends Exception {
        ApiError(String code) {
            super(code);
        }
    }

    // Starts the stand-in alone: [port] [starting quota].
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new ApiServer(args.length > 1 ? Integer.parseInt(args[1]) : 10).listen(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }
}
