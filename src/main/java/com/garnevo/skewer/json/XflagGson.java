/*
 * Holds one shared Gson with two parts: a factory that picks generated adapters by class name, and
 * a Date adapter that writes whole seconds. getConverterFactory hands the same Gson to Retrofit,
 * so API answers follow the same rules as tokens.
 */
package com.garnevo.skewer.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Gson that reads and writes tokens, accounts and API answers. Each @JsonSerializable type
 * goes through its generated Type_StaticGsonTypeAdapter; dates are JWT NumericDates, whole
 * seconds since the epoch.
 */
public class XflagGson {

    private static final TypeAdapterFactory STATIC_GSON_ADAPTERS = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            try {
                // For BackupUrl this looks for a class BackupUrl_StaticGsonTypeAdapter in the same
                // package and builds it with the Gson and the type token.
                Class<?> adapter = Class.forName(type.getRawType().getName() + "_StaticGsonTypeAdapter");
                return (TypeAdapter<T>) adapter.getConstructor(Gson.class, TypeToken.class).newInstance(gson, type);
            } catch (ClassNotFoundException e) {
                // not generated: Gson's own adapters serve the type
                return null;
            } catch (ReflectiveOperationException e) {
                // An adapter class that exists but cannot be built is an error, not a fallback.
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * nullSafe wraps the adapter, so a null Date is written as JSON null and read back as null.
     */
    private static final TypeAdapter<Date> NUMERIC_DATE = new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Milliseconds are cut to whole seconds: 1500 ms is written as 1.
            out.value(TimeUnit.MILLISECONDS.toSeconds(value.getTime()));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // Read back, 1 becomes 1000 ms, so any sub-second part is lost on a round trip.
            return new Date(TimeUnit.SECONDS.toMillis(in.nextLong()));
        }
    }.nullSafe();

    public static final Gson TOKEN_GSON = new GsonBuilder()
            .registerTypeAdapterFactory(STATIC_GSON_ADAPTERS)
            .registerTypeAdapter(Date.class, NUMERIC_DATE)
            .create();

    public static Converter.Factory getConverterFactory() {
        return GsonConverterFactory.create(TOKEN_GSON);
    }
}
