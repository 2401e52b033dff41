package com.garnevo.skewer.backup;

import com.github.gfx.static_gson.annotation.JsonSerializable;
import com.google.gson.FieldNamingPolicy;

/**
 * Answer of the backup API: the storage URL to upload to or download from, and its user.
 */
@JsonSerializable(fieldNamingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
public class BackupUrl {
  String requestUrl;
  String userId;

  public String getRequestUrl() {
    return requestUrl;
  }
}
