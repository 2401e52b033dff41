/*
 * Converts ApiTokenClaim to and from JSON by hand, handling each field under its snake_case key.
 * Dates go through the Date adapter of the Gson instance that created this adapter, so their JSON
 * form follows that instance's date settings. Writing omits null fields, and reading consumes JSON
 * nulls and unknown keys so the reader stays in step.
 */
package com.garnevo.skewer.token;

import com.github.gfx.static_gson.annotation.StaticGsonGenerated;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

@StaticGsonGenerated("com.github.gfx.static_gson.StaticGsonProcessor")
public class ApiTokenClaim_StaticGsonTypeAdapter extends TypeAdapter<ApiTokenClaim> {
    private final TypeAdapter<Date> dateAdapter;

    public ApiTokenClaim_StaticGsonTypeAdapter(Gson gson, TypeToken<ApiTokenClaim> typeToken) {
        // The type token goes unused because this adapter serves only ApiTokenClaim.
        this.dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
    }

    @Override
    public void write(JsonWriter out, ApiTokenClaim value) throws IOException {
        out.beginObject();
        // A null field writes no key at all; a claim built without a request hash or token id has
        // no request_hash or token_id keys.
        if (value.iss != null) {
            out.name("iss");
            out.value(value.iss);
        }
        if (value.sub != null) {
            out.name("sub");
            out.value(value.sub);
        }
        if (value.aud != null) {
            out.name("aud");
            out.value(value.aud);
        }
        // Both dates use dateAdapter, so iat and exp are written in the same form that read
        // expects.
        if (value.iat != null) {
            out.name("iat");
            dateAdapter.write(out, value.iat);
        }
        if (value.exp != null) {
            out.name("exp");
            dateAdapter.write(out, value.exp);
        }
        if (value.requestHash != null) {
            out.name("request_hash");
            out.value(value.requestHash);
        }
        if (value.tokenId != null) {
            out.name("token_id");
            out.value(value.tokenId);
        }
        out.endObject();
    }

    @Override
    public ApiTokenClaim read(JsonReader in) throws IOException {
        // Starts from an all-null claim, so any key missing from the input stays null.
        ApiTokenClaim result = new ApiTokenClaim();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "iss": {
                    // A JSON null must be consumed with nextNull, because nextString on a null
                    // token throws.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        result.iss = in.nextString();
                    }
                }
                break;
                case "sub": {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        result.sub = in.nextString();
                    }
                }
                break;
                case "aud": {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        result.aud = in.nextString();
                    }
                }
                break;
                case "iat": {
                    // Null handling for dates is left to the Date adapter.
                    result.iat = dateAdapter.read(in);
                }
                break;
                case "exp": {
                    result.exp = dateAdapter.read(in);
                }
                break;
                case "request_hash": {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        result.requestHash = in.nextString();
                    }
                }
                break;
                case "token_id": {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                    } else {
                        result.tokenId = in.nextString();
                    }
                }
                break;
                // Skips the whole value of an unrecognized key, nested objects and arrays
                // included, so extra claims do not break parsing.
                default: {
                    in.skipValue();
                }
            }
        }
        in.endObject();
        return result;
    }
}
