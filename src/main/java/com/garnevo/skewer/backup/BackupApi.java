/*
 * Retrofit interface for the backup endpoint. The GET fetches a download URL, and the PUT sends a
 * game user ID and a content MD5 to get an upload URL. Builder takes a caller's OkHttpClient, adds
 * an auth-header interceptor and a logging interceptor, points it at the environment's API
 * endpoint, and uses the shared JSON converter.
 */
package com.garnevo.skewer.backup;

import android.support.annotation.NonNull;

import com.garnevo.skewer.account.XflagAuthHeaderInterceptor;
import com.garnevo.skewer.json.XflagGson;
import com.garnevo.skewer.net.Environment;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface BackupApi {
  @GET("/backups/main") Call<BackupUrl> getDownloadURL();
  /**
   * Both values go in the query string. For example, with a user ID of "u1" the request reads
   * /backups/main?game_user_id=u1&content_md5=..., and the MD5 is base64 text.
   */
  @PUT("/backups/main") Call<BackupUrl> getUploadURL(
      @Query("game_user_id") String gameUserId, @Query("content_md5") String content_md5);

  class Builder {
    private final OkHttpClient httpClient;

    public Builder(@NonNull OkHttpClient httpClient) {
      this.httpClient = httpClient;
    }

    public BackupApi build() {
      HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
      // headers are not logged, so the auth header stays out of the log
      loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

      // newBuilder leaves the passed client unchanged but shares its pool and dispatcher.
      OkHttpClient client = httpClient.newBuilder()
          .addInterceptor(new XflagAuthHeaderInterceptor())
          .addInterceptor(loggingInterceptor)
          .build();

      Retrofit retrofit = new Retrofit.Builder()
          .client(client)
          .baseUrl(Environment.getApiEndpoint())
          .addConverterFactory(XflagGson.getConverterFactory())
          .callbackExecutor(client.dispatcher().executorService())
          .build();

      return retrofit.create(BackupApi.class);
    }
  }
}
