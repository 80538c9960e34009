package com.brivivel.android.app.rpc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A JSON-RPC 2.0 request: a method name and its positional parameters. Serialized with Jackson
 * as {@code {"jsonrpc":"2.0","id":1,"method":"event.list","params":[]}}.
 */
public class RpcRequest {

    /**
     * Ids are unique only within the process and start again at 1 on each launch.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    @JsonProperty("jsonrpc")
    public final String jsonrpc = "2.0";

    @JsonProperty("id")
    public final long id;

    @JsonProperty("method")
    public final String method;

    /**
     * Each argument is one positional parameter, so a single list argument is sent as one
     * parameter holding that list.
     */
    @JsonProperty("params")
    public final List<Object> params;

    public RpcRequest(String method, Object... params) {
        this.id = NEXT_ID.getAndIncrement();
        this.method = method;
        // A null varargs array gives empty params. An explicit Object[] argument is wrapped, not
        // copied, so later writes to that array show in params.
        this.params = params == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(Arrays.asList(params));
    }

    @Override
    public String toString() {
        return "RpcRequest{" +
                "id=" + id +
                ", method='" + method + '\'' +
                ", params=" + params +
                '}';
    }
}
