package com.garnevo.skewer.backup;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.garnevo.skewer.account.ManagedAccountApiCallback;
import com.garnevo.skewer.exception.ErrorCode;
import com.garnevo.skewer.net.HttpClientProvider;
import com.garnevo.skewer.token.XflagTokenException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Backup aggregates API calls for the backup API.
 * - GET/PUT for general backup
 * Note:
 * - All callbacks are called in the worker thread of retrofit because it specifies enqueue() to execute a Call.
 * For all callbacks you implement, the callback can be invoke on non-UI thread.
 */
@Keep public class Backup {
  /**
   * These defaults apply only to the storage transfer. The backup API calls keep the shared
   * client's timeouts.
   */
  private static final int DEFAULT_READ_TIMEOUT_SECONDS = 10;
  private static final int DEFAULT_WRITE_TIMEOUT_SECONDS = 30;

  private final OkHttpClient cloudStorageClient;

  /**
   * Builds a fresh Retrofit client on every call, derived from the shared client rather than
   * cloudStorageClient.
   */
  private BackupApi buildApiClient() {
    return new BackupApi.Builder(HttpClientProvider.getSharedHttpClient())
        .build();
  }

  public Backup() {
    this(DEFAULT_READ_TIMEOUT_SECONDS, DEFAULT_WRITE_TIMEOUT_SECONDS);
  }

  /**
   * Initializes the cloudstorage client.
   * @param downloadTimeoutSeconds default : 10 seconds.
   *                      This parameter sets to http client's read timeout.
   * @param uploadTimeoutSeconds default : 30 seconds.
   *                      This parameter sets to http client's write timeout.
   */
  public Backup(int downloadTimeoutSeconds, int uploadTimeoutSeconds) {
    // newBuilder keeps the shared connection pool and dispatcher. Only the read and write timeouts
    // differ.
    this.cloudStorageClient = HttpClientProvider.getSharedHttpClient()
        .newBuilder()
        .readTimeout(downloadTimeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(uploadTimeoutSeconds, TimeUnit.SECONDS)
        .build();
  }

  /**
   * Downloads backup asynchronously.
   * @param downloadCallback You can specify this callback to get callback after download operation finishes.
   */
  public void download(@NonNull final DownloadCallback downloadCallback) {
    BackupApi apiClient = buildApiClient();
    // Callbacks run on OkHttp dispatcher threads, because BackupApi sets that callback executor.
    // The blocking storage download below therefore never runs on the main thread.
    apiClient.getDownloadURL().enqueue(new ManagedAccountApiCallback<BackupUrl>() {
      @Override public void onSuccess(Call<BackupUrl> call, Response<BackupUrl> response) {
        CloudStorage cloudStorage = new CloudStorage(Backup.this.cloudStorageClient);
        byte[] blob;
        // CloudStorage retries internally, so only its final failure reaches downloadCallback.
        try {
          blob = cloudStorage.download(response.body().getRequestUrl());
        } catch (XflagBackupException e) {
          downloadCallback.onFail(e);
          return;
        }
        downloadCallback.onSuccess(blob);
      }

      @Override public void onUnauthorized(Call<BackupUrl> call, XflagTokenException e) {
        // The base class handling runs first, and then the caller gets the same token exception.
        super.onUnauthorized(call, e);
        downloadCallback.onFail(e);
      }

      @Override public void onHttpError(Call<BackupUrl> call, Response<BackupUrl> response) {
        // Any other HTTP error status from the API becomes code 202, with the status number in the
        // message.
        downloadCallback.onFail(
            new XflagBackupException(
                ErrorCode.BACKUP_SERVER_ERROR,
                "api server returns " + response.code()));
      }

      @Override public void onFailure(Call<BackupUrl> call, Throwable t) {
        // I/O failures map to code 2 without the cause. Anything else is wrapped as code 1 with
        // the cause attached.
        if (t instanceof IOException) {
          downloadCallback.onFail(
              new XflagBackupException(
                  ErrorCode.CONNECTION_ERROR,
                  "cannot call backup api"));
        } else {
          downloadCallback.onFail(
              new XflagBackupException(
                  ErrorCode.UNKNOWN,
                  t));
        }
      }
    });
  }

  /**
   * Uploads backup asynchronously.
   * @param blob backup data as byte array.
   * @param gameUserId Uploading per game user is available if you can generate unique ID per game user.
   * @param uploadCallback callback both success and error result.
   */
  public void upload(
      @NonNull final byte[] blob,
      @NonNull String gameUserId,
      @NonNull final UploadCallback uploadCallback) {
    // An empty id is rejected by throwing right away, before any request, and never through
    // uploadCallback.
    if (gameUserId.isEmpty()) {
      throw new IllegalArgumentException("gameUserId must not be empty");
    }
    BackupApi apiClient = buildApiClient();
    // This is the base64 of the 16-byte MD5, which is 24 characters with padding. It is the same
    // encoding CloudStorage sends as the Content-MD5 header.
    String contentMd5 = ByteString.of(blob).md5().base64();
    apiClient
        .getUploadURL(gameUserId, contentMd5)
        .enqueue(new ManagedAccountApiCallback<BackupUrl>() {
          @Override public void onSuccess(Call<BackupUrl> call, Response<BackupUrl> response) {
            CloudStorage cloudStorage = new CloudStorage(Backup.this.cloudStorageClient);
            try {
              // The same array is uploaded later, so if the caller changes it in the meantime, the
              // body no longer matches the checksum sent to the API.
              cloudStorage.upload(response.body().getRequestUrl(), blob);
            } catch (XflagBackupException e) {
              uploadCallback.onFail(e);
              return;
            }
            uploadCallback.onSuccess();
          }

          @Override public void onUnauthorized(Call<BackupUrl> call, XflagTokenException e) {
            super.onUnauthorized(call, e);
            uploadCallback.onFail(e);
          }

          @Override public void onHttpError(Call<BackupUrl> call, Response<BackupUrl> response) {
            uploadCallback.onFail(
                new XflagBackupException(
                    ErrorCode.BACKUP_SERVER_ERROR,
                    "api server returns " + response.code()));
          }

          @Override public void onFailure(Call<BackupUrl> call, Throwable t) {
            if (t instanceof IOException) {
              uploadCallback.onFail(
                  new XflagBackupException(
                      ErrorCode.CONNECTION_ERROR,
                      "cannot call backup api"));
            } else {
              uploadCallback.onFail(
                  new XflagBackupException(
                      ErrorCode.UNKNOWN,
                      t));
            }
          }
        });
  }
}
