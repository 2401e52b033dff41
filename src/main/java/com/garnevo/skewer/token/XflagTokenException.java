/*
 * Token exception built from an HTTP error body. fromErrorResponse has ApiErrorEntity parse the
 * body with MessageConverter, which looks up the error string in the Converter enum. It then picks
 * the message: the underlying exception when parsing failed, a combined error and description for
 * token-exchange failures, and otherwise the server's description.
 */
package com.garnevo.skewer.token;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.net.ApiErrorEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.ResponseBody;

@Keep
public class XflagTokenException extends XflagException {

    @Retention(RetentionPolicy.SOURCE)
    public @interface AuthErrorCode {
    }

    public XflagTokenException(int code) {
        super(code);
    }

    public XflagTokenException(int code, String msg) {
        super(code, msg);
    }

    public XflagTokenException(int code, String msg, Throwable cause) {
        super(code, msg, cause);
    }

    public XflagTokenException(int code, Throwable cause) {
        super(code, cause);
    }

    private static class MessageConverter implements ApiErrorEntity.Message2Code {
        @Override
        public int fromString(String src) {
            return Converter.fromError(src).code;
        }
    }

    public static XflagTokenException fromErrorResponse(@NonNull ResponseBody errorBody) {
        final ApiErrorEntity entity = ApiErrorEntity.fromResponse(errorBody, new MessageConverter());

        final XflagTokenException e;
        // An unreadable body gives CONNECTION_ERROR and a non-JSON body gives
        // INVALID_SERVER_RESPONSE, each with the exception as cause.
        if (entity.isHandleError()) {
            e = new XflagTokenException(entity.code, entity.cause);
        } else if (entity.code == ErrorCode.TOKEN_EXCHANGE_FAILED) {
            e = new XflagTokenException(entity.code, "error: " + entity.error + " description: " + entity.description);
        } else {
            e = new XflagTokenException(entity.code, entity.description);
        }
        return e;
    }

    private enum Converter {
        invalid_token(ErrorCode.INVALID_TOKEN, "invalid_token"),
        invalid_user(ErrorCode.INVALID_USER, "invalid_user"),
        token_expired(ErrorCode.ACCESS_TOKEN_EXPIRED, "token_expired"),
        token_required(ErrorCode.TOKEN_EXCHANGE_FAILED, "token_required"),
        forbidden(ErrorCode.TOKEN_EXCHANGE_FAILED, "forbidden"),
        invalid_client(ErrorCode.TOKEN_EXCHANGE_FAILED, "invalid_client"),
        invalid_response(ErrorCode.INVALID_SERVER_RESPONSE, null),
        unknown(ErrorCode.INVALID_SERVER_RESPONSE, "");

        private final int code;
        private final String name;

        Converter(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * A null error, as when the key is missing, maps to invalid_response; a string with no
         * matching name, such as "server_busy", falls through to unknown, and both carry
         * INVALID_SERVER_RESPONSE.
         */
        static Converter fromError(@Nullable String error) {
            if (error != null) {
                for (Converter mapping : Converter.values()) {
                    if (error.equals(mapping.name)) {
                        return mapping;
                    }
                }
                return unknown;
            } else {
                return invalid_response;
            }
        }
    }
}
