package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.rpc.RpcRequest;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

import rx.Observable;

/**
 * The backend's hub calls. Each request body is an {@link RpcRequest} naming the hub method; the
 * answer is the plain result, not a JSON-RPC envelope. Null header values are left out.
 */
public interface RestClient {

    /**
     * These are the same header names RpcApiClient sends. All three calls post to the same /hub
     * path, so only the RpcRequest body tells them apart.
     */
    String HEADER_API_KEY = "x-kitapps-api-key";
    /**
     * Only latestSnapshot sends an event id. requestADemo sends no api key either.
     */
    String HEADER_EVENT_ID = "x-kitapps-event-id";
    /** The version of the config the app already holds; the server answers 304 when unchanged. */
    String HEADER_CONFIG_VERSION = "x-kitapps-config-version";

    /**
     * The latest app stage config; a null event id asks for the application's own config.
     */
    @POST("/hub")
    Observable<AppStageConfig> latestSnapshot(@Body RpcRequest request,
                                              @Header(HEADER_API_KEY) String apiKey,
                                              @Header(HEADER_EVENT_ID) String eventId,
                                              @Header(HEADER_CONFIG_VERSION) String currentVersion);

    /**
     * Event cards keyed by event id, for the ids (and known versions) in the request.
     */
    @POST("/hub")
    Observable<Map<String, EventCardResponse>> eventCards(@Body RpcRequest request,
                                                          @Header(HEADER_API_KEY) String apiKey);

    /**
     * The raw answer; callers only look at its status.
     */
    @POST("/hub")
    Observable<Response> requestADemo(@Body RpcRequest request);
}
