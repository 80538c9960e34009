package com.brivivel.android.app.rpc;

import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

import timber.log.Timber;

/**
 * Posts JSON-RPC requests to the backend and turns the answers into model objects.
 * <p>
 * The body is the serialized {@link RpcRequest}; the api key, event id and device id travel as
 * headers, and the body is signed with HMAC-SHA256 under the caller's signature key. An answer
 * with an {@code error} object fails with {@link JsonRpcException}; any other non-2xx answer
 * fails with an {@link IOException}.
 */
@Singleton
public class RpcApiClient {

    /** System property naming the backend base address, read on every call. */
    public static final String ENDPOINT_PROPERTY = "brivivel.api.url";
    /**
     * Used when the system property is unset.
     */
    public static final String DEFAULT_ENDPOINT = "https://api.event-platform.example/v4/";
    /** The JSON-RPC endpoint, relative to the base address. */
    private static final String RPC_PATH = "rpc";

    private static final String HEADER_API_KEY = "x-kitapps-api-key";
    private static final String HEADER_EVENT_ID = "x-kitapps-event-id";
    private static final String HEADER_DEVICE_ID = "x-kitapps-device-id";
    private static final String HEADER_SIGNATURE = "x-kitapps-signature";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private final ObjectMapper mMapper;
    /**
     * One HTTP client is shared by every call of this singleton.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient();

    @Inject
    public RpcApiClient(ObjectMapper mapper) {
        mMapper = mapper;
    }

    /**
     * Nothing is sent until subscription; each subscription sends the request once. Null ids
     * are left out of the headers, and a null signature key sends the request unsigned.
     */
    public <T> Observable<T> call(final RpcRequest request,
                                  final String apiKey,
                                  final String eventId,
                                  final String deviceId,
                                  final Class<T> clazz,
                                  final String signatureKey) {
        // defer builds and sends the request once per subscription. Serialization and signing
        // failures arrive through onError rather than being thrown from call().
        return Observable.defer(() -> {
            final Request httpRequest;
            try {
                httpRequest = buildRequest(request, apiKey, eventId, deviceId, signatureKey);
            } catch (Exception e) {
                return Observable.<Response>error(e);
            }
            Timber.d("rpc call %s", request.method);
            return RxUtils.fromOkCall(mHttpClient.newCall(httpRequest));
        }).flatMap(response -> {
            try {
                return Observable.just(readResult(request, response, clazz));
            } catch (Exception e) {
                return Observable.<T>error(e);
            }
        });
    }

    private Request buildRequest(RpcRequest request, String apiKey, String eventId,
                                 String deviceId, String signatureKey) throws IOException, GeneralSecurityException {
        // The signature covers exactly these bytes, and the same array is sent. Serializing the
        // request again after signing could send a body the signature does not match.
        final byte[] body = mMapper.writeValueAsBytes(request);

        final Request.Builder builder = new Request.Builder()
                .url(endpoint())
                .post(RequestBody.create(JSON, body));
        if (apiKey != null) {
            builder.header(HEADER_API_KEY, apiKey);
        }
        if (eventId != null) {
            builder.header(HEADER_EVENT_ID, eventId);
        }
        if (deviceId != null) {
            builder.header(HEADER_DEVICE_ID, deviceId);
        }
        if (signatureKey != null) {
            builder.header(HEADER_SIGNATURE, sign(signatureKey, body));
        }
        return builder.build();
    }

    private <T> T readResult(RpcRequest request, Response response, Class<T> clazz) throws IOException {
        // string() reads the whole body, and it can be read only once.
        final String text = response.body().string();
        JsonNode root = null;
        // An empty or whitespace-only body leaves root null.
        if (!text.trim().isEmpty()) {
            try {
                root = mMapper.readTree(text);
            } catch (JsonProcessingException e) {
                // a failed answer may well not be JSON; it is reported by its status below
                if (response.isSuccessful()) {
                    throw e;
                }
            }
        }

        final JsonNode error = root != null ? root.get("error") : null;
        // The error is checked before the status, so a JSON-RPC error sent with a non-2xx code
        // still surfaces as JsonRpcException. An explicit "error": null counts as no error.
        if (error != null && !error.isNull()) {
            throw new JsonRpcException(mMapper.treeToValue(error, JsonRpcException.RpcError.class));
        }
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " for rpc method " + request.method);
        }
        if (root == null) {
            throw new IOException("empty answer for rpc method " + request.method);
        }

        final JsonNode result = root.get("result");
        // A missing or null result yields a null item, so callers must accept null.
        if (result == null || result.isNull()) {
            return null;
        }
        // When clazz is JsonNode or a supertype, the tree is returned as is, with no conversion.
        if (clazz.isInstance(result)) {
            return clazz.cast(result);
        }
        return mMapper.treeToValue(result, clazz);
    }

    private static String endpoint() {
        // The property is read on every call, so a change applies from the next request. A base
        // ending in v4 and one ending in v4/ both give .../v4/rpc.
        String base = System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + RPC_PATH;
    }

    /**
     * Lowercase hex HMAC-SHA256 of the body, keyed with the UTF-8 bytes of the key.
     */
    static String sign(String key, byte[] body) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), HMAC_ALGORITHM));
        final byte[] digest = mac.doFinal(body);
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte becomes two hex digits, high nibble first. The 0xf masks drop the sign
            // extension, so byte -1 gives "ff" and a 32-byte digest gives 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
