/*
 * Converts BackupUrl to and from a JSON object with the keys "request_url" and "user_id", setting
 * the package-private fields directly.
 */
package com.garnevo.skewer.backup;

import com.github.gfx.static_gson.annotation.StaticGsonGenerated;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

@StaticGsonGenerated("com.github.gfx.static_gson.StaticGsonProcessor")
public class BackupUrl_StaticGsonTypeAdapter extends TypeAdapter<BackupUrl> {

  /**
   * Gson and the type token go unused, since both fields are plain strings.
   */
  public BackupUrl_StaticGsonTypeAdapter(Gson gson, TypeToken<BackupUrl> typeToken) {
  }

  @Override
  public void write(JsonWriter writer, BackupUrl anObject) throws IOException {
    writer.beginObject();
    // Null fields are omitted, so a BackupUrl with no userId is written with only "request_url".
    if (anObject.requestUrl != null) {
      writer.name("request_url");
      writer.value(anObject.requestUrl);
    }
    if (anObject.userId != null) {
      writer.name("user_id");
      writer.value(anObject.userId);
    }
    writer.endObject();
  }

  @Override
  public BackupUrl read(JsonReader reader) throws IOException {
    String name;
    BackupUrl anObject = new BackupUrl();
    reader.beginObject();

    while (reader.hasNext()) {
      name = reader.nextName();
      switch (name) {
        case "request_url": {
          // A JSON null is consumed, and continue skips to the next key, leaving the field null
          // rather than failing on nextString.
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            continue;
          }
          anObject.requestUrl = reader.nextString();
          break;
        }
        case "user_id": {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            continue;
          }
          anObject.userId = reader.nextString();
          break;
        }
        // Any other key has its whole value skipped, including nested objects, so new server
        // fields are tolerated.
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();
    return anObject;
  }
}
