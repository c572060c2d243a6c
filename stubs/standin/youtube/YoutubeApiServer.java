// Stand-in for the YouTube Data API v3 live endpoints (www.googleapis.com/youtube/v3), used by runs and tests:
// a small HTTP server on 127.0.0.1 (port chosen at start) that keeps broadcasts, streams and chat messages in
// memory and answers liveBroadcasts insert/list/bind/transition, liveStreams insert/list and liveChat/messages
// list/insert from what it was sent, with the API's JSON error bodies. The RTMP publisher stand-in reports to
// /rtmp/publish/... and /rtmp/unpublish/... on the same port, which makes a stream active or inactive.
package standin.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Answers the live-streaming subset of the YouTube Data API from memory. One handler on "/" takes
 * every request, checks the bearer header, routes by method and path, and turns any ApiError or
 * other RuntimeException into a JSON error body. Because handle and the two setters are
 * synchronized on the server, the broadcast, stream and chat maps are only touched under that one
 * lock. A broadcast goes from created to ready on bind. It then moves to testing or live on
 * transition, and only if its bound stream was made active by a /rtmp/publish call, and later to
 * complete.
 */
public class YoutubeApiServer {
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JsonObject> streams = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private boolean liveStreamingEnabled = true;
    private long pollingIntervalMillis = 1000;

    private YoutubeApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "youtube-api-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (ApiError e) {
                sendError(exchange, e);
            } catch (RuntimeException e) {
                sendError(exchange, new ApiError(400, "badRequest", e.toString()));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static YoutubeApiServer start() throws IOException {
        return new YoutubeApiServer();
    }

    /** The root URL to give the YouTube client (its "youtube.root.url" setting). */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A channel without live streaming refuses new broadcasts with reason liveStreamingNotEnabled. */
    public synchronized void setLiveStreamingEnabled(boolean enabled) {
        liveStreamingEnabled = enabled;
    }

    /** The interval the chat list asks clients to wait before the next poll. */
    public synchronized void setPollingIntervalMillis(long millis) {
        pollingIntervalMillis = millis;
    }

    private static final class ApiError extends RuntimeException {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/rtmp/")) {
            publish(path);
            send(exchange, 200, new JsonObject());
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Bearer header with at least one character after the prefix is accepted, while the
        // real API checks the token itself.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            throw new ApiError(401, "authError", "Login Required");
        }
        String api = path.startsWith("/youtube/v3/") ? path.substring("/youtube/v3/".length()) : path;
        JsonObject result;
        if ("POST".equals(method) && "liveBroadcasts".equals(api)) {
            result = insertBroadcast(readBody(exchange), parts(query));
        } else if ("GET".equals(method) && "liveBroadcasts".equals(api)) {
            result = listBroadcasts(query);
        } else if ("POST".equals(method) && "liveBroadcasts/bind".equals(api)) {
            result = bind(query);
        } else if ("POST".equals(method) && "liveBroadcasts/transition".equals(api)) {
            result = transition(query);
        } else if ("POST".equals(method) && "liveStreams".equals(api)) {
            result = insertStream(readBody(exchange), parts(query));
        } else if ("GET".equals(method) && "liveStreams".equals(api)) {
            result = listStreams(query);
        } else if ("GET".equals(method) && "liveChat/messages".equals(api)) {
            result = listChat(query);
        } else if ("POST".equals(method) && "liveChat/messages".equals(api)) {
            result = insertChat(readBody(exchange));
        } else {
            throw new ApiError(404, "notFound", method + " " + path);
        }
        send(exchange, 200, result);
    }

    // liveBroadcasts

    private JsonObject insertBroadcast(JsonObject body, Set<String> parts) {
        if (!liveStreamingEnabled) {
            throw new ApiError(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
        }
        JsonObject snippet = object(body, "snippet");
        JsonObject status = object(body, "status");
        require(snippet != null && hasText(snippet, "title"), "liveBroadcastTitleRequired", "snippet.title");
        require(hasText(snippet, "scheduledStartTime"), "scheduledStartTimeRequired", "snippet.scheduledStartTime");
        require(status != null && hasText(status, "privacyStatus"), "privacyStatusRequired", "status.privacyStatus");
        String id = newId(11);
        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("kind", "youtube#liveBroadcast");
        broadcast.addProperty("id", id);
        JsonObject storedSnippet = copy(snippet);
        storedSnippet.addProperty("publishedAt", now());
        storedSnippet.addProperty("liveChatId", "chat" + id);
        if (!storedSnippet.has("thumbnails")) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", rootUrl() + "vi/" + id + "/default_live.jpg");
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumbnail);
            storedSnippet.add("thumbnails", thumbnails);
        }
        broadcast.add("snippet", storedSnippet);
        JsonObject storedStatus = new JsonObject();
        storedStatus.addProperty("lifeCycleStatus", "created");
        storedStatus.addProperty("privacyStatus", status.get("privacyStatus").getAsString());
        storedStatus.addProperty("recordingStatus", "notRecording");
        broadcast.add("status", storedStatus);
        JsonObject details = object(body, "contentDetails");
        broadcast.add("contentDetails", details == null ? new JsonObject() : copy(details));
        broadcasts.put(id, broadcast);
        chats.put("chat" + id, new ArrayList<JsonObject>());
        return select(broadcast, parts);
    }

    private JsonObject listBroadcasts(Map<String, String> query) {
        // With neither id nor broadcastStatus, every stored broadcast is listed, whereas the real
        // API refuses a list request that has no filter. A broadcastStatus other than upcoming,
        // active or completed removes nothing.
        Set<String> ids = query.containsKey("id") ? new HashSet<>(Arrays.asList(query.get("id").split(","))) : null;
        String wanted = query.get("broadcastStatus");
        JsonArray items = new JsonArray();
        for (JsonObject broadcast : broadcasts.values()) {
            String lifeCycle = broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
            if (ids != null && !ids.contains(broadcast.get("id").getAsString())) {
                continue;
            }
            if ("upcoming".equals(wanted) && !("created".equals(lifeCycle) || "ready".equals(lifeCycle))
                    || "active".equals(wanted) && !("live".equals(lifeCycle) || "testing".equals(lifeCycle))
                    || "completed".equals(wanted) && !"complete".equals(lifeCycle)) {
                continue;
            }
            items.add(select(broadcast, parts(query)));
        }
        JsonObject response = new JsonObject();
        response.addProperty("kind", "youtube#liveBroadcastListResponse");
        response.add("items", items);
        return response;
    }

    private JsonObject bind(Map<String, String> query) {
        JsonObject broadcast = broadcast(query.get("id"));
        String streamId = query.get("streamId");
        JsonObject details = broadcast.getAsJsonObject("contentDetails");
        if (streamId == null) {
            details.remove("boundStreamId");
        } else {
            if (!streams.containsKey(streamId)) {
                throw new ApiError(404, "liveStreamNotFound", "Stream not found: " + streamId);
            }
            details.addProperty("boundStreamId", streamId);
            JsonObject status = broadcast.getAsJsonObject("status");
            if ("created".equals(status.get("lifeCycleStatus").getAsString())) {
                status.addProperty("lifeCycleStatus", "ready");
            }
        }
        return select(broadcast, parts(query));
    }

    private JsonObject transition(Map<String, String> query) {
        JsonObject broadcast = broadcast(query.get("id"));
        JsonObject status = broadcast.getAsJsonObject("status");
        String current = status.get("lifeCycleStatus").getAsString();
        String target = query.get("broadcastStatus");
        if ("live".equals(target) || "testing".equals(target)) {
            if (!("ready".equals(current) || "testing".equals(current) && "live".equals(target))) {
                throw new ApiError(403, "invalidTransition", "Cannot go " + target + " from " + current);
            }
            JsonElement streamId = broadcast.getAsJsonObject("contentDetails").get("boundStreamId");
            JsonObject stream = streamId == null ? null : streams.get(streamId.getAsString());
            if (stream == null || !"active".equals(stream.getAsJsonObject("status").get("streamStatus").getAsString())) {
                throw new ApiError(403, "errorStreamInactive", "The bound stream is not active.");
            }
            if ("live".equals(target)) {
                broadcast.getAsJsonObject("snippet").addProperty("actualStartTime", now());
            }
        } else if ("complete".equals(target)) {
            if (!("live".equals(current) || "testing".equals(current))) {
                throw new ApiError(403, "invalidTransition", "Cannot complete from " + current);
            }
            broadcast.getAsJsonObject("snippet").addProperty("actualEndTime", now());
        } else {
            throw new ApiError(400, "invalidBroadcastStatus", "broadcastStatus: " + target);
        }
        status.addProperty("lifeCycleStatus", target);
        return select(broadcast, parts(query));
    }

    private JsonObject broadcast(String id) {
        JsonObject broadcast = id == null ? null : broadcasts.get(id);
        if (broadcast == null) {
            throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found: " + id);
        }
        return broadcast;
    }

    // liveStreams

    private JsonObject insertStream(JsonObject body, Set<String> parts) {
        JsonObject snippet = object(body, "snippet");
        JsonObject cdn = object(body, "cdn");
        require(snippet != null && hasText(snippet, "title"), "titleRequired", "snippet.title");
        require(cdn != null && (hasText(cdn, "format") || hasText(cdn, "resolution")), "formatRequired", "cdn.format");
        require(hasText(cdn, "ingestionType"), "ingestionTypeRequired", "cdn.ingestionType");
        String id = newId(16);
        JsonObject stream = new JsonObject();
        stream.addProperty("kind", "youtube#liveStream");
        stream.addProperty("id", id);
        JsonObject storedSnippet = copy(snippet);
        storedSnippet.addProperty("publishedAt", now());
        stream.add("snippet", storedSnippet);
        JsonObject storedCdn = copy(cdn);
        JsonObject ingestion = new JsonObject();
        ingestion.addProperty("streamName", newId(4) + "-" + newId(4) + "-" + newId(4));
        ingestion.addProperty("ingestionAddress", "rtmp://127.0.0.1:" + server.getAddress().getPort() + "/live2");
        storedCdn.add("ingestionInfo", ingestion);
        stream.add("cdn", storedCdn);
        JsonObject status = new JsonObject();
        status.addProperty("streamStatus", "ready");
        stream.add("status", status);
        streams.put(id, stream);
        return select(stream, parts);
    }

    private JsonObject listStreams(Map<String, String> query) {
        if (!query.containsKey("id") && !"true".equals(query.get("mine"))) {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected: id or mine");
        }
        Set<String> ids = query.containsKey("id") ? new HashSet<>(Arrays.asList(query.get("id").split(","))) : null;
        JsonArray items = new JsonArray();
        for (JsonObject stream : streams.values()) {
            if (ids == null || ids.contains(stream.get("id").getAsString())) {
                items.add(select(stream, parts(query)));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("kind", "youtube#liveStreamListResponse");
        response.add("items", items);
        return response;
    }

    private void publish(String path) {
        // /rtmp/publish/<app>/<streamName> or /rtmp/unpublish/<app>/<streamName>
        String[] segments = path.split("/");
        if (segments.length != 5) {
            throw new ApiError(404, "notFound", path);
        }
        for (JsonObject stream : streams.values()) {
            JsonObject ingestion = stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo");
            if (ingestion.get("streamName").getAsString().equals(segments[4])
                    && ingestion.get("ingestionAddress").getAsString().endsWith("/" + segments[3])) {
                stream.getAsJsonObject("status").addProperty("streamStatus",
                        "publish".equals(segments[2]) ? "active" : "inactive");
                return;
            }
        }
        throw new ApiError(404, "liveStreamNotFound", "No stream named " + segments[4]);
    }

    // liveChat/messages

    private JsonObject listChat(Map<String, String> query) {
        List<JsonObject> messages = chat(query.get("liveChatId"));
        // pageToken is the index of the first message to return, and nextPageToken is the current
        // message count, unlike the opaque tokens of the real API. All messages from that index
        // come back in one page, and part is not read. A non-numeric token makes parseInt throw,
        // which is answered as 400 badRequest.
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        JsonArray items = new JsonArray();
        for (int i = Math.min(from, messages.size()); i < messages.size(); i++) {
            items.add(messages.get(i));
        }
        JsonObject response = new JsonObject();
        response.addProperty("kind", "youtube#liveChatMessageListResponse");
        response.addProperty("nextPageToken", String.valueOf(messages.size()));
        response.addProperty("pollingIntervalMillis", pollingIntervalMillis);
        response.add("items", items);
        return response;
    }

    /**
     * Unlike the real API, part is not read and the whole message is returned. The author is
     * always a fixed chat-owner record, not the caller's channel.
     */
    private JsonObject insertChat(JsonObject body) {
        JsonObject snippet = object(body, "snippet");
        require(snippet != null && hasText(snippet, "liveChatId"), "liveChatIdRequired", "snippet.liveChatId");
        require("textMessageEvent".equals(text(snippet, "type")), "invalidType", "snippet.type");
        JsonObject details = object(snippet, "textMessageDetails");
        require(details != null && hasText(details, "messageText"), "messageTextRequired",
                "snippet.textMessageDetails.messageText");
        String chatId = snippet.get("liveChatId").getAsString();
        List<JsonObject> messages = chat(chatId);
        JsonObject message = new JsonObject();
        message.addProperty("kind", "youtube#liveChatMessage");
        message.addProperty("id", newId(20));
        JsonObject storedSnippet = copy(snippet);
        storedSnippet.addProperty("publishedAt", now());
        storedSnippet.addProperty("hasDisplayContent", true);
        storedSnippet.addProperty("displayMessage", details.get("messageText").getAsString());
        message.add("snippet", storedSnippet);
        JsonObject author = new JsonObject();
        author.addProperty("channelId", "UC-owner-of-" + chatId);
        author.addProperty("displayName", "Channel owner");
        author.addProperty("profileImageUrl", rootUrl() + "photo/owner.jpg");
        author.addProperty("isVerified", false);
        author.addProperty("isChatOwner", true);
        author.addProperty("isChatSponsor", false);
        author.addProperty("isChatModerator", false);
        message.add("authorDetails", author);
        messages.add(message);
        return message;
    }

    private List<JsonObject> chat(String liveChatId) {
        List<JsonObject> messages = liveChatId == null ? null : chats.get(liveChatId);
        if (messages == null) {
            throw new ApiError(404, "liveChatNotFound", "Chat not found: " + liveChatId);
        }
        for (JsonObject broadcast : broadcasts.values()) {
            if (("chat" + broadcast.get("id").getAsString()).equals(liveChatId)
                    && "complete".equals(broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString())) {
                throw new ApiError(403, "liveChatEnded", "The live chat is no longer live.");
            }
        }
        return messages;
    }

    // plumbing

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static Set<String> parts(Map<String, String> query) {
        String part = query.get("part");
        if (part == null || part.trim().isEmpty()) {
            throw new ApiError(400, "missingRequiredParameter", "No value for part");
        }
        Set<String> parts = new HashSet<>();
        for (String p : part.split(",")) {
            parts.add(p.trim());
        }
        return parts;
    }

    private static JsonObject select(JsonObject resource, Set<String> parts) {
        JsonObject selected = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : resource.entrySet()) {
            String key = entry.getKey();
            if ("kind".equals(key) || "id".equals(key) || parts.contains(key)) {
                selected.add(key, copy(entry.getValue()));
            }
        }
        return selected;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        JsonElement element = text.trim().isEmpty() ? null : new JsonParser().parse(text);
        if (element == null || !element.isJsonObject()) {
            throw new ApiError(400, "parseError", "A JSON object body is required.");
        }
        return element.getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void sendError(HttpExchange exchange, ApiError e) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("domain", "youtube.api");
        info.addProperty("reason", e.reason);
        info.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(info);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, e.code, body);
    }

    private static void require(boolean condition, String reason, String field) {
        if (!condition) {
            throw new ApiError(400, reason, "Required: " + field);
        }
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String text(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static boolean hasText(JsonObject parent, String name) {
        String value = text(parent, name);
        return value != null && !value.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static <T extends JsonElement> T copy(T element) {
        return (T) new JsonParser().parse(element.toString());
    }

    private String newId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
