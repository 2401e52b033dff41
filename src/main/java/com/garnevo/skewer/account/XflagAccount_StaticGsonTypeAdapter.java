/*
 * Generated Gson TypeAdapter that converts XflagAccount to and from JSON with fixed keys, e.g.
 * "sub" for userId and "token_secret" for tokenSecret. Writing omits null fields. Reading accepts
 * keys in any order, skips unknown keys, and leaves absent or JSON-null fields null. Dates and the
 * scopes array go to adapters taken from the Gson instance passed in, so their format follows that
 * instance's configuration.
 */
package com.garnevo.skewer.account;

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
public class XflagAccount_StaticGsonTypeAdapter extends TypeAdapter<XflagAccount> {
  /**
   * Looked up once in the constructor from the supplied Gson, so date format follows that Gson's
   * registered adapter.
   */
  private final TypeAdapter<Date> dateAdapter;

  private final TypeAdapter<String[]> stringArrayAdapter;

  public XflagAccount_StaticGsonTypeAdapter(Gson gson, TypeToken<XflagAccount> type) {
    dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
    stringArrayAdapter = gson.getAdapter(TypeToken.get(String[].class));
  }

  @SuppressWarnings("deprecation")
  @java.lang.Override
  public void write(JsonWriter out, XflagAccount value) throws IOException {
    out.beginObject();
    // Null fields are left out instead of written as null, so reading the output back leaves them
    // null.
    if (value.issuer != null) {
      out.name("iss");
      out.value(value.issuer);
    }
    if (value.userId != null) {
      out.name("sub");
      out.value(value.userId);
    }
    if (value.clientId != null) {
      out.name("aud");
      out.value(value.clientId);
    }
    if (value.issuedAt != null) {
      out.name("iat");
      dateAdapter.write(out, value.issuedAt);
    }
    if (value.expireAt != null) {
      out.name("exp");
      dateAdapter.write(out, value.expireAt);
    }
    if (value.scopes != null) {
      out.name("scopes");
      stringArrayAdapter.write(out, value.scopes);
    }
    if (value.tokenId != null) {
      out.name("token_id");
      out.value(value.tokenId);
    }
    if (value.tokenSecret != null) {
      out.name("token_secret");
      out.value(value.tokenSecret);
    }
    if (value.loginEmail != null) {
      out.name("login_email");
      out.value(value.loginEmail);
    }
    out.endObject();
  }

  @SuppressWarnings("deprecation")
  @java.lang.Override
  public XflagAccount read(JsonReader in) throws IOException {
    // Starts from the no-arg constructor; any key missing from the input leaves its field at null.
    XflagAccount object = new XflagAccount();
    in.beginObject();
    while (in.hasNext()) {
      switch (in.nextName()) {
        case "iss":
          // nextString throws on a JSON null, so null is peeked and consumed first, leaving the
          // field null.
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          object.issuer = in.nextString();
          break;
        case "sub":
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          object.userId = in.nextString();
          break;
        case "aud":
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          object.clientId = in.nextString();
          break;
        case "iat":
          // No null peek here; the Date adapter reads the value itself, including its format.
          object.issuedAt = dateAdapter.read(in);
          break;
        case "exp":
          object.expireAt = dateAdapter.read(in);
          break;
        case "scopes":
          object.scopes = stringArrayAdapter.read(in);
          break;
        case "token_id":
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          object.tokenId = in.nextString();
          break;
        case "token_secret":
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          object.tokenSecret = in.nextString();
          break;
        case "login_email":
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          object.loginEmail = in.nextString();
          break;
        // Unknown keys, e.g. a "nonce" entry, are skipped so extra claims do not break parsing.
        default:
          in.skipValue();
      }
    }
    in.endObject();
    return object;
  }
}
