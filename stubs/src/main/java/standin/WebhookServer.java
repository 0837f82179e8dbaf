// Stand-in for a Discord webhook endpoint, for runs and tests on this machine; not Discord.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Small HTTP server on 127.0.0.1 taking what a Discord webhook takes: a POST to /api/webhooks/{id}/{token} with a
 * JSON body holding "embeds" (or "content"). Each embed is kept and shown through the sink as
 * "[webhook] title | description | colour #RRGGBB"; the answer is 204, or 400 for a body that is not such JSON.
 */
public class WebhookServer {
    /** One embed as received; color is the integer Discord takes. */
    public record Embed(String title, String description, int color) {
    }

    private final Consumer<String> sink;
    private final List<Embed> embeds = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public WebhookServer(Consumer<String> sink) {
        this.sink = sink;
    }

    /** Starts on a free port (or the given one). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/webhooks/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL to put in webhooks.discord.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/webhooks/1/stand-in";
    }

    /** The embeds received, oldest first. */
    public List<Embed> getEmbeds() {
        return List.copyOf(embeds);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 204;
        try (InputStream in = ex.getRequestBody()) {
            String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().split("/").length != 5) {
                status = 404;
            } else if (!ex.getRequestMethod().equals("POST")) {
                status = 405;
            } else {
                status = receive(raw) ? 204 : 400;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        if (status != 204) {
            sink.accept("[webhook] refused a " + ex.getRequestMethod() + " to " + ex.getRequestURI() + " (" + status + ")");
        }
        ex.sendResponseHeaders(status, -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.flush();
        }
    }

    private boolean receive(String raw) {
        JsonObject body = JsonParser.parseString(raw).getAsJsonObject();
        if (body.has("content")) {
            sink.accept("[webhook] " + body.get("content").getAsString());
        }
        if (!body.has("embeds")) {
            return body.has("content");
        }
        for (JsonElement e : body.getAsJsonArray("embeds")) {
            JsonObject o = e.getAsJsonObject();
            Embed embed = new Embed(text(o, "title"), text(o, "description"), o.has("color") ? o.get("color").getAsInt() : 0);
            embeds.add(embed);
            sink.accept(String.format("[webhook] %s | %s | colour #%06X", embed.title(), embed.description().replace("\n", "\\n"),
                    embed.color()));
        }
        return true;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    /** Usage: {@code WebhookServer [port]}; prints the URL, then each embed. */
    public static void main(String[] args) throws Exception {
        WebhookServer s = new WebhookServer(System.out::println);
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Webhook stand-in at " + s.getUrl());
    }
}
