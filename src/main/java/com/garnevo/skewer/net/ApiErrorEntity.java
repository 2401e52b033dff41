/*
 * Parses an error response body into an immutable record of the server's JSON fields plus an int
 * code. Reading and parsing failures do not throw; they are stored as the code and the cause. The
 * caller's Message2Code decides how the "error" string becomes a code.
 */
package com.garnevo.skewer.net;

import android.support.annotation.Keep;
import android.support.annotation.VisibleForTesting;

import com.garnevo.skewer.exception.ErrorCode;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ApiErrorEntity {
    private static final String TAG = ApiErrorEntity.class.getSimpleName();

    public final int code;
    public final String error;
    public final String description;
    public final Throwable cause;
    public final String clientId;
    public final String userId;
    public final String tokenId;

    /**
     * True only when reading or parsing the body failed, so the code came from an exception and
     * not from the server's error string.
     */
    public boolean isHandleError() {
        return cause != null;
    }

    @VisibleForTesting
    ApiErrorEntity(Builder builder) {
        this.code = builder.code;
        this.error = builder.error;
        this.description = builder.description;
        this.cause = builder.cause;
        this.clientId = builder.clientId;
        this.userId = builder.userId;
        this.tokenId = builder.tokenId;
    }

    public static ApiErrorEntity fromResponse(ResponseBody errorBody, Message2Code converter) {
        Builder builder = new Builder();
        try {
            // string() consumes the body, so a caller that still needs it must pass a copy, as
            // ApiCallback does.
            String error = errorBody.string();
            JSONObject json = new JSONObject(error);
            // Missing keys give null instead of an exception, so partial bodies still produce an
            // entity.
            builder.clientId = json.optString("client_id", null);
            builder.userId = json.optString("user_id", null);
            builder.tokenId = json.optString("token_id", null);
            builder.error = json.optString("error", null);
            builder.description = json.optString("error_description", null);
            // Runs only after every field has parsed; a missing error key reaches the converter as
            // null.
            builder.code = converter.fromString(builder.error);

        } catch (IOException e) {
            builder.code = ErrorCode.CONNECTION_ERROR;
            builder.cause = e;
        } catch (JSONException e) {
            builder.code = ErrorCode.INVALID_SERVER_RESPONSE;
            builder.cause = e;
        }

        return builder.build();
    }

    public interface Message2Code {
        int fromString(String message);
    }

    static class Builder {
        Throwable cause;
        String clientId;
        String userId;
        String tokenId;
        String error;
        String description;
        int code;

        ApiErrorEntity build() {
            return new ApiErrorEntity(this);
        }
    }
}
