/*
 * Supplies Retrofit clients built over the injected Jackson mapper: one for the app's RPC service,
 * which adds auth headers and a stage-id signature to every request, and one for the feed service.
 * Both endpoints can be redirected by system properties, which are read once when each singleton
 * is created.
 */
package com.brivivel.android.app.rest;

import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

@Module(
        complete = false,
        library = true
)
public class RestApiModule {

    /** System property naming the feed service's address. */
    public static final String RSS_URL_PROPERTY = "brivivel.rss.url";

    /** @noinspection UnusedDeclaration*/
    @Provides
    @Singleton
    public RestClient provideClient(ObjectMapper mapper,
                             @AppStageId final String id) {

        // The endpoint comes from the RpcApiClient property, falling back to its default constant.
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(RpcApiClient.ENDPOINT_PROPERTY, RpcApiClient.DEFAULT_ENDPOINT))
                .setRequestInterceptor(request -> addAuthHeaders(id, request))
                .setConverter(new JacksonConverter(mapper))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        return restAdapter.create(RestClient.class);
    }

    /**
     * Runs for every request on the RestClient, adding a fixed authorization header and a
     * signature computed by Utils.sign over "app." followed by the stage id.
     */
    private static void addAuthHeaders(String appStageId, RequestInterceptor.RequestFacade request) {
        request.addHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
        request.addHeader("x-kitapps-application-signature", Utils.sign("app." + appStageId));
    }

    /** @noinspection UnusedDeclaration*/
    @Provides
    @Singleton
    public RssClient provideRssClient(ObjectMapper mapper) {
        // No interceptor is set here, so feed requests carry no auth headers; FULL logging records
        // headers and bodies as well.
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(RSS_URL_PROPERTY, "https://ajax.googleapis.com"))
                .setConverter(new JacksonConverter(mapper))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        return restAdapter.create(RssClient.class);
    }

}
