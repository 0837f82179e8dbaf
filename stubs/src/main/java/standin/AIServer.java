// Stand-in for an OpenAI-compatible AI provider (chat completions), for runs and tests on this machine; not a real model.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small OpenAI-compatible chat-completions server on 127.0.0.1.
 * Endpoint: POST /v1/chat/completions, messages with string contents. Replies are derived from the request
 * ("You said: ..."); markers in the last user message: [[fail]] (500), [[echo-system]],
 * [[command:/x]].
 */
public class AIServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Set<String> CHAT_PATHS = Set.of("/v1/chat/completions");
    private static final String[] HEADERS_OF_INTEREST = {"X-Request-Id"};
    private static final Pattern COMMAND = Pattern.compile("\\[\\[command:(/[^\\]]*)\\]\\]");

    private final int requestedPort;
    private final String apiKey;
    private final List<JsonObject> requests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** @param port 0 for a free port; @param apiKey required bearer key, or null/empty to accept any. */
    public AIServer(int port, String apiKey) {
        this.requestedPort = port;
        this.apiKey = (apiKey == null || apiKey.isEmpty()) ? null : apiKey;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ai-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public synchronized int getPort() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/v1";
    }

    /** Copies of all recorded requests, oldest first: {headers{x-request-id}, body}. */
    public List<JsonObject> getRequests() {
        synchronized (requests) {
            List<JsonObject> out = new ArrayList<>(requests.size());
            for (JsonObject o : requests) out.add(o.deepCopy());
            return out;
        }
    }

    /** Copy of the most recent request, or null if none. */
    public JsonObject lastRequest() {
        synchronized (requests) {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1).deepCopy();
        }
    }

    // ---------------------------------------------------------------- handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            JsonObject rec = new JsonObject();
            JsonObject hdrs = new JsonObject();
            for (String h : HEADERS_OF_INTEREST) {
                String v = ex.getRequestHeaders().getFirst(h);
                if (v != null) hdrs.addProperty(h.toLowerCase(), v);
            }
            rec.add("headers", hdrs);
            JsonElement body = null;
            if (!raw.isEmpty()) {
                try {
                    body = parseStrict(raw);
                    rec.add("body", body);
                } catch (RuntimeException | IOException e) {
                    // not JSON: validate() says so
                }
            }

            int[] status = {0};
            JsonObject resp = route(ex, method, path, raw, body, status);
            synchronized (requests) {
                requests.add(rec);
            }
            send(ex, status[0], resp);
        } catch (RuntimeException e) {
            send(ex, 500, error("Stand-in error: " + e, "server_error"));
        } finally {
            ex.close();
        }
    }

    private static JsonElement parseStrict(String raw) throws IOException {
        JsonReader r = new JsonReader(new StringReader(raw));
        r.setStrictness(Strictness.STRICT);
        JsonElement e = JsonParser.parseReader(r);
        if (r.peek() != JsonToken.END_DOCUMENT) throw new IOException("trailing data");
        return e;
    }

    private JsonObject route(HttpExchange ex, String method, String path, String raw, JsonElement body, int[] status) {
        if (!CHAT_PATHS.contains(path)) {
            status[0] = 404;
            return error("Unknown path: " + path, "invalid_request_error");
        }
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            status[0] = 401;
            return error("Invalid API key", "invalid_request_error");
        }
        if (!method.equals("POST")) return methodNotAllowed(method, status);
        String problem = validate(raw, body);
        if (problem != null) {
            status[0] = 400;
            return error(problem, "invalid_request_error");
        }
        return complete(body.getAsJsonObject(), status);
    }

    private boolean authorized(String header) {
        if (apiKey == null) return true;
        if (header == null) return false;
        String h = header.trim();
        if (!h.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        return h.substring(7).trim().equals(apiKey);
    }

    private static JsonObject methodNotAllowed(String method, int[] status) {
        status[0] = 405;
        return error("Method not allowed: " + method, "invalid_request_error");
    }

    /** Returns a description of what is wrong with the request, or null if it is acceptable. */
    private static String validate(String raw, JsonElement body) {
        if (raw.isEmpty()) return "Request body is empty; expected a JSON object";
        if (body == null) return "Request body is not valid JSON";
        if (!body.isJsonObject()) return "Request body must be a JSON object";
        JsonElement msgs = body.getAsJsonObject().get("messages");
        if (msgs == null || msgs.isJsonNull()) return "Missing required parameter: 'messages'";
        if (!msgs.isJsonArray()) return "'messages' must be an array";
        if (msgs.getAsJsonArray().isEmpty()) return "'messages' must not be empty";
        int i = 0;
        for (JsonElement e : msgs.getAsJsonArray()) {
            if (!e.isJsonObject()) return "messages[" + i + "] must be an object";
            JsonObject m = e.getAsJsonObject();
            JsonElement role = m.get("role");
            // Any role that is a non-empty string passes here. The OpenAI API rejects roles
            // outside its defined set, such as system, user, assistant and tool.
            if (role == null || !role.isJsonPrimitive() || role.getAsString().isEmpty())
                return "messages[" + i + "] is missing 'role'";
            JsonElement content = m.get("content");
            if (content == null || content.isJsonNull())
                return "messages[" + i + "] is missing 'content'";
            // Content that is an array of parts gets a 400 here. The OpenAI chat API also accepts
            // content as an array of text and image parts.
            if (!content.isJsonPrimitive())
                return "messages[" + i + "].content must be a string";
            i++;
        }
        return null;
    }

    private static JsonObject complete(JsonObject req, int[] status) {
        JsonArray msgs = req.getAsJsonArray("messages");
        int lastUser = -1;
        for (int i = msgs.size() - 1; i >= 0 && lastUser < 0; i--)
            if ("user".equals(role(msgs.get(i)))) lastUser = i;
        String said = lastUser >= 0 ? text(msgs.get(lastUser)) : "";

        if (said.contains("[[fail]]")) {
            status[0] = 500;
            return error("Simulated failure", "server_error");
        }

        int earlier = 0;
        int promptTokens = 0;
        List<String> system = new ArrayList<>();
        for (int i = 0; i < msgs.size(); i++) {
            String r = role(msgs.get(i));
            String t = text(msgs.get(i));
            promptTokens += tokens(t);
            if (i < lastUser && ("user".equals(r) || "assistant".equals(r))) earlier++;
            if ("system".equals(r)) system.add(t);
        }

        StringBuilder reply = new StringBuilder("You said: ").append(said);
        if (earlier > 0) reply.append(" (I remember ").append(earlier).append(" earlier messages)");
        if (said.contains("[[echo-system]]"))
            reply.append("\nSystem: ").append(system.isEmpty() ? "(none)" : String.join("\n", system));
        Matcher cm = COMMAND.matcher(said);
        while (cm.find()) reply.append("\n[COMMAND] ").append(cm.group(1).trim());

        String content = reply.toString();
        int completionTokens = tokens(content);

        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        // Exactly one choice is returned, and it always ends with "stop". Parameters such as n,
        // max_tokens and stream are ignored. OpenAI instead returns n choices, streams server-sent
        // events when stream is true, and ends with "length" when max_tokens cuts the reply short.
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);

        JsonElement model = req.get("model");
        JsonObject out = new JsonObject();
        out.addProperty("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", ""));
        out.addProperty("object", "chat.completion");
        out.addProperty("created", System.currentTimeMillis() / 1000);
        out.addProperty("model", model != null && model.isJsonPrimitive() && !model.getAsString().isEmpty()
                ? model.getAsString() : "stand-in");
        out.add("choices", choices);
        out.add("usage", usage);
        status[0] = 200;
        return out;
    }

    private static String role(JsonElement msg) {
        JsonElement r = msg.getAsJsonObject().get("role");
        return r == null || r.isJsonNull() ? "" : r.getAsString();
    }

    /** Text of a message: its string content. */
    private static String text(JsonElement msg) {
        return msg.getAsJsonObject().get("content").getAsString();
    }

    /** Rough token count: characters / 4, rounded up, at least 1. */
    private static int tokens(String s) {
        // OpenAI counts tokens with the model's tokenizer, so these usage numbers will not match
        // real ones. For example, 10 characters count as (10 + 3) / 4 = 3 tokens here.
        return Math.max(1, (s.length() + 3) / 4);
    }

    /**
     * These errors carry only message and type. OpenAI's error object also has param and code
     * fields.
     */
    private static JsonObject error(String message, String type) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        JsonObject out = new JsonObject();
        out.add("error", e);
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        int port = 0;
        String key = null, portFile = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (i + 1 >= args.length && (a.equals("--port") || a.equals("--key") || a.equals("--port-file"))) {
                System.err.println("Missing value for " + a);
                System.exit(2);
            }
            switch (a) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--key": key = args[++i]; break;
                case "--port-file": portFile = args[++i]; break;
                default:
                    System.err.println("Usage: AIServer [--port N] [--key K] [--port-file F]");
                    System.exit(2);
            }
        }
        AIServer s = new AIServer(port, key);
        s.start();
        if (portFile != null) {
            Path target = Paths.get(portFile).toAbsolutePath();
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(tmp, Integer.toString(s.getPort()));
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        System.out.println("AI stand-in listening on " + s.getBaseUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
