/*
 * Tests how ApiCallback.onResponse routes error responses. route builds a Retrofit error Response
 * with the given status and body, passes it with a null Call, and returns which handler ran. A 403
 * carrying a known error string goes to onUnauthorized with a code; an unknown error, a non-JSON
 * body or another status goes to onHttpError.
 */
package com.garnevo.skewer.net;

import com.garnevo.skewer.token.XflagTokenException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;

public class ApiCallbackTest {
    private String route(int code, String body) {
        // A one-element array so the anonymous class can write the result back.
        final String[] routed = new String[1];
        new ApiCallback<String>() {
            @Override
            public void onSuccess(Call<String> call, Response<String> response) {
                routed[0] = "success";
            }

            @Override
            public void onHttpError(Call<String> call, Response<String> response) {
                routed[0] = "http error " + response.code();
            }

            @Override
            public void onUnauthorized(Call<String> call, XflagTokenException e) {
                routed[0] = "unauthorized " + e.getCode();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }.onResponse(null, Response.<String>error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
        return routed[0];
    }

    @Test
    public void forbiddenWithAKnownErrorIsUnauthorized() {
        // invalid_user maps to 104 and invalid_token to 101.
        assertEquals("unauthorized 104", route(403, "{\"error\":\"invalid_user\"}"));
        assertEquals("unauthorized 101", route(403, "{\"error\":\"invalid_token\"}"));
    }

    @Test
    public void otherErrorsAreHttpErrors() {
        assertEquals("http error 403", route(403, "{\"error\":\"no_such_error\"}"));
        assertEquals("http error 403", route(403, "not json"));
        // A 500 stays an HTTP error even with a known error string.
        assertEquals("http error 500", route(500, "{\"error\":\"invalid_user\"}"));
    }
}
