/*
 * Converts ExchangeTokenResponse to and from a JSON object with the keys "token_type" and
 * "id_token", reading and writing the fields directly.
 */
package com.garnevo.skewer.account.internal.jwt;

import com.github.gfx.static_gson.annotation.StaticGsonGenerated;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@StaticGsonGenerated("com.github.gfx.static_gson.StaticGsonProcessor")
public class ExchangeTokenResponse_StaticGsonTypeAdapter extends TypeAdapter<ExchangeTokenResponse> {

  /**
   * Both arguments are ignored, because the two string fields need no nested adapter.
   */
  public ExchangeTokenResponse_StaticGsonTypeAdapter(Gson gson, TypeToken<ExchangeTokenResponse> typeToken) {
  }

  @Override
  public void write(JsonWriter writer, ExchangeTokenResponse anObject) throws IOException {
    writer.beginObject();
    // A null field is left out of the output instead of being written as a JSON null.
    if (anObject.tokenType != null) {
      writer.name("token_type");
      writer.value(anObject.tokenType);
    }
    if (anObject.idToken != null) {
      writer.name("id_token");
      writer.value(anObject.idToken);
    }
    writer.endObject();
  }

  @Override
  public ExchangeTokenResponse read(JsonReader reader) throws IOException {
    String name;
    ExchangeTokenResponse anObject = new ExchangeTokenResponse();
    reader.beginObject();
    while (reader.hasNext()) {
      name = reader.nextName();
      switch (name) {
        case "token_type": {
          // A JSON null is consumed, and continue moves on to the next key, so the field stays
          // null.
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            continue;
          }
          anObject.tokenType = reader.nextString();
          break;
        }
        case "id_token": {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            continue;
          }
          anObject.idToken = reader.nextString();
          break;
        }
        // Unknown keys are skipped, so extra fields in the response don't fail the parse.
        default: {
          reader.skipValue();
          break;
        }
      }
    }
    reader.endObject();
    return anObject;
  }
}
