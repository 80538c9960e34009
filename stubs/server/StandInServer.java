// Stands in for the app's servers (JSON-RPC API, hub, feed service, Twitter search, photo store) on one local port.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One HTTP server on a free port of 127.0.0.1 with the state of {@link StandInBackend}:
 * <ul>
 * <li>{@code POST /v4/rpc}: the social JSON-RPC API; the body must be signed (HMAC-SHA256 under
 * "app." + api key);</li>
 * <li>{@code POST /v4/hub}: hub calls (config snapshot with 304 for the current version, event
 * cards, demo requests), the plain result as the answer;</li>
 * <li>{@code GET /ajax/services/feed/load?q=<feed url>&num=<n>}: stored feeds in the Google Feed
 * API form;</li>
 * <li>{@code GET /twitter/1.1/search/tweets.json} and {@code statuses/user_timeline.json}: stored
 * tweets;</li>
 * <li>{@code PUT} and {@code GET /store/photos/<name>}: the photo store.</li>
 * </ul>
 * {@link #startForApp()} also points the app at it through the system properties its clients
 * read; {@link #stop()} puts the old values back.
 */
public final class StandInServer {

    /** The seed, relative to the project root. */
    public static final String DATA_FILE = "stubs/server/data.json";

    public static final String API_URL_PROPERTY = "brivivel.api.url";
    public static final String RSS_URL_PROPERTY = "brivivel.rss.url";
    public static final String PHOTOS_URL_PROPERTY = "brivivel.photos.url";
    public static final String TWITTER_URL_PROPERTY = "twitter4j.restBaseURL";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String PHOTOS_PATH = "/store/photos/";

    private final ObjectMapper mMapper = new ObjectMapper();
    private final StandInBackend mBackend;
    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final Map<String, byte[]> mPhotos = new ConcurrentHashMap<>();
    private final Map<String, String> mPhotoTypes = new ConcurrentHashMap<>();
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> mReplacedProperties = new HashMap<>();

    private StandInServer(JsonNode seed) throws IOException {
        mBackend = new StandInBackend(mMapper, seed);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mExecutor = Executors.newCachedThreadPool(task -> {
            final Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/v4/rpc", handler(this::rpc));
        mHttp.createContext("/v4/hub", handler(this::hub));
        mHttp.createContext("/ajax/services/feed/load", handler(this::feed));
        mHttp.createContext("/twitter/1.1/", handler(this::twitter));
        mHttp.createContext("/store/", handler(this::photo));
    }

    /**
     * Starts a server seeded from the data file. Where the seed's app config names a "bundled"
     * config file (relative to the project root), that file is the config served, with the seed's
     * values put over it.
     */
    public static StandInServer start(Path dataFile) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode seed = mapper.readTree(Files.readAllBytes(dataFile));
        final ObjectNode config = (ObjectNode) seed.path("app").path("config");
        if (config.has("bundled")) {
            final ObjectNode bundled = (ObjectNode) mapper.readTree(Files.readAllBytes(Paths.get(config.remove("bundled").asText())));
            merge(bundled, config);
            ((ObjectNode) seed.path("app")).set("config", bundled);
        }
        final StandInServer server = new StandInServer(seed);
        server.mHttp.start();
        return server;
    }

    /**
     * Puts the values of over into base: objects key by key, arrays of objects item by item of the
     * same id (items of new ids added at the end), other values in place of base's.
     */
    private static void merge(ObjectNode base, JsonNode over) {
        over.fields().forEachRemaining(field -> {
            final JsonNode old = base.get(field.getKey());
            if (old instanceof ObjectNode && field.getValue().isObject()) {
                merge((ObjectNode) old, field.getValue());
            } else if (old instanceof ArrayNode && field.getValue().isArray()) {
                for (JsonNode item : field.getValue()) {
                    JsonNode same = null;
                    for (JsonNode oldItem : old) {
                        same = item.has("id") && item.path("id").equals(oldItem.path("id")) ? oldItem : same;
                    }
                    if (same instanceof ObjectNode) {
                        merge((ObjectNode) same, item);
                    } else {
                        ((ArrayNode) old).add(item.deepCopy());
                    }
                }
            } else {
                base.set(field.getKey(), field.getValue().deepCopy());
            }
        });
    }

    /** Starts a server seeded from {@link #DATA_FILE} and points the app's clients at it. */
    public static StandInServer startForApp() throws IOException {
        return startForApp(Paths.get(DATA_FILE));
    }

    /** Starts a server seeded from the data file and points the app's clients at it. */
    public static StandInServer startForApp(Path dataFile) throws IOException {
        final StandInServer server = start(dataFile);
        server.setProperty(API_URL_PROPERTY, server.baseUrl() + "v4/");
        server.setProperty(RSS_URL_PROPERTY, server.baseUrl().substring(0, server.baseUrl().length() - 1));
        server.setProperty(PHOTOS_URL_PROPERTY, server.baseUrl() + "store/");
        server.setProperty(TWITTER_URL_PROPERTY, server.baseUrl() + "twitter/1.1/");
        return server;
    }

    /** E.g. "http://127.0.0.1:41234/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
    }

    /**
     * Answered requests, one line each: HTTP method, path, the hub or RPC method if any, and the
     * status (RPC errors as "error" and their code), e.g. "POST /v4/hub hub.snapshot.fetch 304".
     */
    public List<String> log() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    /** The config of the app that the server publishes. */
    public JsonNode appConfig() {
        return mBackend.appConfig();
    }

    /** Puts a new config of the app in place of the served one, as publishing it in the hub does. */
    public void publishAppConfig(JsonNode config) {
        mBackend.publishAppConfig(config);
    }

    /** The password reset PIN the server has "mailed" to the address and not used yet, or null. */
    public String resetPin(String email) {
        return mBackend.resetPin(email);
    }

    /** Stops the server and gives the system properties it set their old values back. */
    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
        for (Map.Entry<String, String> property : mReplacedProperties.entrySet()) {
            if (property.getValue() == null) {
                System.clearProperty(property.getKey());
            } else {
                System.setProperty(property.getKey(), property.getValue());
            }
        }
        mReplacedProperties.clear();
    }

    private void setProperty(String key, String value) {
        if (!mReplacedProperties.containsKey(key)) {
            mReplacedProperties.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    // endpoints //

    /** JSON-RPC 2.0: errors are answered with status 200 and an error object. */
    private Answer rpc(HttpExchange exchange, byte[] body) {
        final JsonNode request;
        try {
            request = mMapper.readTree(body);
        } catch (IOException e) {
            return rpcAnswer(null, null, new StandInBackend.Failure(-32700, "Parse error"));
        }
        final String method = request.path("method").asText();
        final String apiKey = header(exchange, "x-kitapps-api-key");
        final String signature = header(exchange, "x-kitapps-signature");
        if (apiKey == null || signature == null || !signature.equalsIgnoreCase(hmac("app." + apiKey, body))) {
            return rpcAnswer(request, method, new StandInBackend.Failure(StandInBackend.NOT_AUTHORIZED, "Bad signature"));
        }
        try {
            final JsonNode params = request.path("params").isArray() ? request.path("params") : mMapper.createArrayNode();
            final JsonNode result = mBackend.call(method, params, apiKey,
                    header(exchange, "x-kitapps-event-id"), header(exchange, "x-kitapps-device-id"));
            final ObjectNode answer = mMapper.createObjectNode().put("jsonrpc", "2.0");
            answer.set("id", request.path("id"));
            answer.set("result", result);
            return new Answer(200, answer, method + " 200");
        } catch (StandInBackend.Failure failure) {
            return rpcAnswer(request, method, failure);
        }
    }

    private Answer rpcAnswer(JsonNode request, String method, StandInBackend.Failure failure) {
        final ObjectNode answer = mMapper.createObjectNode().put("jsonrpc", "2.0");
        answer.set("id", request != null ? request.path("id") : null);
        answer.putObject("error").put("code", failure.code).put("message", failure.getMessage());
        return new Answer(200, answer, method + " error " + failure.code);
    }

    /** Hub calls answer the plain result; failures are HTTP statuses. */
    private Answer hub(HttpExchange exchange, byte[] body) throws IOException {
        final JsonNode request = mMapper.readTree(body);
        final String method = request.path("method").asText();
        if (!sha256("app." + mBackend.appId()).equalsIgnoreCase(
                String.valueOf(header(exchange, "x-kitapps-application-signature")))) {
            return new Answer(403, null, method + " 403");
        }
        final String apiKey = header(exchange, "x-kitapps-api-key");
        try {
            final JsonNode result;
            switch (method) {
                case "hub.snapshot.fetch":
                    result = mBackend.snapshot(apiKey, header(exchange, "x-kitapps-event-id"));
                    if (result.path("version").asText().equals(header(exchange, "x-kitapps-config-version"))) {
                        return new Answer(304, null, method + " 304");
                    }
                    break;
                case "hub.snapshot.eventCard":
                    result = mBackend.eventCards(apiKey, request.path("params").path(0));
                    break;
                case "hub.requestDemo":
                    result = mBackend.requestDemo(request.path("params"));
                    break;
                default:
                    return new Answer(404, null, method + " 404");
            }
            return new Answer(200, result, method + " 200");
        } catch (StandInBackend.Failure failure) {
            final int status = failure.code == StandInBackend.NOT_AUTHORIZED ? 403
                    : failure.code == StandInBackend.NOT_FOUND ? 404 : 400;
            final ObjectNode error = mMapper.createObjectNode().put("message", failure.getMessage());
            return new Answer(status, error, method + " " + status);
        }
    }

    /** Unknown feeds are answered as the feed service did: status 200, responseStatus 400. */
    private Answer feed(HttpExchange exchange, byte[] body) {
        final Map<String, String> query = query(exchange);
        final JsonNode stored = mBackend.feedByUrl(String.valueOf(query.get("q")));
        final ObjectNode answer = mMapper.createObjectNode();
        if (stored == null) {
            answer.putNull("responseData");
            answer.put("responseDetails", "Feed could not be loaded.").put("responseStatus", 400);
            return new Answer(200, answer, "400");
        }
        // num: 4 when not given, every entry when negative
        final int num = query.containsKey("num") ? Integer.parseInt(query.get("num")) : 4;
        final ObjectNode feed = stored.deepCopy();
        final ArrayNode entries = feed.putArray("entries");
        for (JsonNode entry : stored.path("entries")) {
            if (num < 0 || entries.size() < num) {
                entries.add(entry);
            }
        }
        answer.putObject("responseData").set("feed", feed);
        answer.putNull("responseDetails");
        answer.put("responseStatus", 200);
        return new Answer(200, answer, "200");
    }

    /**
     * This handler never checks the OAuth headers that twitter4j sends, so any request is
     * answered. Twitter's API 1.1 requires authentication on every request.
     */
    private Answer twitter(HttpExchange exchange, byte[] body) throws UnsupportedEncodingException {
        final String path = exchange.getRequestURI().getPath().substring("/twitter/1.1/".length());
        final Map<String, String> query = query(exchange);
        // Both endpoints default to 15 and accept any count here. Twitter defaults user_timeline
        // to 20, and caps count at 100 for search and 200 for user_timeline.
        final int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 15;
        final long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0;
        if ("search/tweets.json".equals(path) && query.containsKey("q")) {
            final long maxId = query.containsKey("max_id") ? Long.parseLong(query.get("max_id")) : 0;
            final List<JsonNode> tweets = mBackend.searchTweets(query.get("q"), sinceId, maxId, count);
            final ObjectNode answer = mMapper.createObjectNode();
            answer.putArray("statuses").addAll(tweets);
            final long newest = tweets.isEmpty() ? sinceId : tweets.get(0).path("id").asLong();
            final String q = URLEncoder.encode(query.get("q"), "UTF-8");
            // completed_in is always 0.001 here, while Twitter reports the time the search
            // actually took.
            answer.putObject("search_metadata").put("completed_in", 0.001).put("max_id", newest)
                    .put("max_id_str", String.valueOf(newest)).put("query", q)
                    .put("refresh_url", "?since_id=" + newest + "&q=" + q).put("count", count)
                    .put("since_id", sinceId).put("since_id_str", String.valueOf(sinceId));
            return new Answer(200, answer, "200");
        }
        if ("statuses/user_timeline.json".equals(path) && query.containsKey("screen_name")) {
            final ArrayNode answer = mMapper.createArrayNode();
            answer.addAll(mBackend.userTimeline(query.get("screen_name"), sinceId, count));
            return new Answer(200, answer, "200");
        }
        final ObjectNode error = mMapper.createObjectNode();
        error.putArray("errors").addObject().put("code", 34).put("message", "Sorry, that page does not exist.");
        return new Answer(404, error, "404");
    }

    private Answer photo(HttpExchange exchange, byte[] body) {
        final String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PHOTOS_PATH) || path.length() == PHOTOS_PATH.length()) {
            return new Answer(404, null, "404");
        }
        switch (exchange.getRequestMethod()) {
            case "PUT":
                mPhotos.put(path, body);
                final String type = header(exchange, "Content-Type");
                mPhotoTypes.put(path, type != null ? type : "application/octet-stream");
                return new Answer(200, null, "200");
            case "GET":
                final byte[] photo = mPhotos.get(path);
                return photo != null ? new Answer(200, photo, mPhotoTypes.get(path), "200") : new Answer(404, null, "404");
            default:
                return new Answer(405, null, "405");
        }
    }

    // HTTP plumbing //

    /** A status with a JSON body, raw bytes of a type, or nothing; note is logged. */
    private static final class Answer {
        final int status;
        final Object body;
        final String type;
        final String note;

        Answer(int status, JsonNode json, String note) {
            this(status, json, JSON, note);
        }

        Answer(int status, Object body, String type, String note) {
            this.status = status;
            this.body = body;
            this.type = type;
            this.note = note;
        }
    }

    private interface Endpoint {
        Answer answer(HttpExchange exchange, byte[] body) throws IOException;
    }

    private HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            try {
                final byte[] body = readAll(exchange.getRequestBody());
                Answer answer;
                try {
                    answer = endpoint.answer(exchange, body);
                } catch (IOException | RuntimeException e) {
                    answer = new Answer(400, mMapper.createObjectNode().put("message", String.valueOf(e)), "400 " + e);
                }
                final byte[] bytes = answer.body == null ? null
                        : answer.body instanceof byte[] ? (byte[]) answer.body : mMapper.writeValueAsBytes(answer.body);
                if (bytes != null) {
                    exchange.getResponseHeaders().set("Content-Type", answer.type);
                }
                mLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + answer.note);
                exchange.sendResponseHeaders(answer.status, bytes == null ? -1 : bytes.length);
                if (bytes != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            } finally {
                exchange.close();
            }
        };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        final Map<String, String> query = new LinkedHashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    /** Lowercase hex HMAC-SHA256 of the body under the UTF-8 key, as the app signs. */
    private static String hmac(String key, byte[] body) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lowercase hex SHA-256 of the UTF-8 value, the hub's application signature. */
    private static String sha256(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        final StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
