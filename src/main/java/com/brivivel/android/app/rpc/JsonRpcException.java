package com.brivivel.android.app.rpc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Thrown when a JSON-RPC answer carries an error object instead of a result, that is a
 * server-side (business logic) failure rather than a transport one.
 */
public class JsonRpcException extends RuntimeException {

    /**
     * The error object of the answer, e.g. {@code {"code": -32000, "message": "not logged in"}}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RpcError {
        /**
         * ignoreUnknown lets an error object with extra fields still parse into code and message.
         */
        public int code;
        public String message;

        @Override
        public String toString() {
            return code + ": " + message;
        }
    }

    public final RpcError mRpcError;

    public JsonRpcException(RpcError rpcError) {
        // String.valueOf keeps a null error from throwing here. The message is then "null".
        super(String.valueOf(rpcError));
        mRpcError = rpcError;
    }
}
