/*
 * Retrofit callback that routes each HTTP response to success, authorization failure or other HTTP
 * error. For a failed response it parses a copy of the error body into an XflagTokenException, so
 * the original body is still unread when a subclass handles it in onHttpError.
 */
package com.garnevo.skewer.net;

import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.token.XflagTokenException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            XflagTokenException tokenException = XflagTokenException.fromErrorResponse(cloneErrorBody(response.errorBody()));
            // A 403 whose body maps to a known error, such as token_expired (105), goes to
            // onUnauthorized; a 403 with an unparseable or unmapped body (code 3), and any other
            // failing status, go to onHttpError.
            if (response.code() == 403
                    && tokenException.getCode() != ErrorCode.INVALID_SERVER_RESPONSE) {
                onUnauthorized(call, tokenException);
            } else {
                onHttpError(call, response);
            }
        } else {
            onSuccess(call, response);
        }
    }

    /**
     * Reads from a clone of the buffered source, so the original buffer keeps its bytes.
     */
    private ResponseBody cloneErrorBody(ResponseBody errorBody) {
        return ResponseBody.create(errorBody.contentType(),
                errorBody.source().buffer().clone().readByteArray());
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onHttpError(Call<T> call, Response<T> response);

    public abstract void onUnauthorized(Call<T> call, XflagTokenException e);
}
