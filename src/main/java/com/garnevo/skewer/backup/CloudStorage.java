package com.garnevo.skewer.backup;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.garnevo.skewer.exception.ErrorCode;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.ByteString;

/**
 * CloudStorage wrapper for accessing backup storage
 * - upload backup
 * - download backup
 * Note:
 * - Don't make a public method not having Nullability annotations because it may have publicly visible bugs.
 * - This class brings the minimal responsibility for error handling.
 *   All errors of this class must wrap by XflagBackupException, and throw them for outside callers.
 */
@Keep public class CloudStorage {
  private static final String TAG = CloudStorage.class.getSimpleName();
  private static final MediaType BLOB_MEDIA_TYPE = MediaType.parse("application/octet-stream");
  /**
   * This counts retries after the first attempt, so there are at most 1 + 2 = 3 requests per
   * upload or download.
   */
  private static final int MAX_RETRY = 2;
  private OkHttpClient httpClient;

  public CloudStorage(@NonNull OkHttpClient httpClient) {
    // The logging interceptor keeps its default level, NONE, so it logs nothing unless the level
    // is changed. Timeouts are inherited from the client passed in.
    this.httpClient = httpClient.newBuilder()
        .addInterceptor(new HttpLoggingInterceptor())
        .build();
  }

  /**
   * Uploads backup to cloud storage, retrying on retryable errors.
   * The request carries a "Content-MD5" header with the base64 MD5 checksum of the body.
   *
   * @param url presigned upload url
   * @param body backup contents
   * @throws XflagBackupException if error occurred
   */
  public void upload(@NonNull String url, @NonNull final byte[] body) throws XflagBackupException {
    // thrown only if no attempt is made at all
    XflagBackupException e = new XflagBackupException(ErrorCode.UNKNOWN, "uninitialize error");
    upload(0, e, url, body);
  }

  // Note: It assumes that e is initilized; if e is null, throws NullPointerException.
  private void upload(
      int retriedCount,
      @NonNull XflagBackupException e,
      @NonNull String url,
      @NonNull final byte[] body) throws XflagBackupException {
    // retriedCount counts retryable failures so far. Attempts run at 0, 1 and 2, and the call at 3
    // rethrows the last retryable error.
    if (retriedCount > MAX_RETRY) {
      throw e;
    }
    try {
      uploadOnce(url, body);
    } catch (XflagBackupException inner) {
      // Only codes 203 and 206 are retried. Codes 1, 201, 204 and 205 propagate at once.
      if (isRetryException(inner)) {
        upload(retriedCount + 1, inner, url, body);
      } else {
        throw inner;
      }
    }
  }
  /**
   * download Backup from Cloud Storage using presigned URL.
   * The response is byte array.
   * @param url presigned download URL.
   * @return Backup bytes.
   * @throws XflagBackupException if error occurred.
   */
  public byte[] download(@NonNull String url) throws XflagBackupException {
    // thrown only if no attempt is made at all
    XflagBackupException e = new XflagBackupException(ErrorCode.UNKNOWN, "uninitialize error");
    return download(0, e, url);
  }

  // Note: It assumes that e is initilized; if e is null, throws NullPointerException.
  private byte[] download(int retriedCount, @NonNull XflagBackupException e, @NonNull String url)
      throws XflagBackupException {
    byte[] data;
    if (retriedCount > MAX_RETRY) {
      throw e;
    }
    try {
      data = downloadOnce(url);
    } catch (XflagBackupException inner) {
      // The bound is the same as for upload, so the recursion is at most four calls deep.
      if (isRetryException(inner)) {
        data = download(retriedCount + 1, inner, url);
      } else {
        throw inner;
      }
    }
    return data;
  }

  /**
   * A request to Storage API for downloading backup file.
   * This could throw an exception which you can retry.
   * Use download() if you want to retry even if some semi-network error occurred.
   * @param url signed download url.
   * @return downloaded data as byte array.
   * @throws XflagBackupException
   */
  @VisibleForTesting
  public byte[] downloadOnce(@NonNull String url) throws XflagBackupException {
    Request request = new Request.Builder().url(url).get().build();
    Response response = null;
    byte[] result;
    try {
      response = httpClient.newCall(request).execute();
      if (response.isSuccessful() == false) {
        // A 500 maps to 206 and is retried. A 404 maps to 201 and is not retried. Any other
        // non-2xx status is code 1.
        if(response.code() == 500) {
          throw new XflagBackupException(
              ErrorCode.S3_SERVER_ERROR,
              "S3 returns Internal Server Error");
        } else if (response.code() == 404) {
          throw new XflagBackupException(
              ErrorCode.BACKUP_NOT_FOUND,
              "backup data is not found");
        }
        throw new XflagBackupException(ErrorCode.UNKNOWN,
            "no handleded S3 status: " + response.code());
      }
      result = response.body().bytes();
      // The ETag is treated as the hex MD5 of the body. A missing or short ETag yields "", which
      // never equals a 32-character digest. That gives code 203, which is retried.
      String md5 = this.extractETagHeader(response);
      if (this.isValidMd5(md5, result) == false) {
        // data collapse. maybe data transformation error.
        throw new XflagBackupException(
            ErrorCode.S3_CONNECTION_ERROR, "download signature validation is failed");
      }
    } catch (SocketTimeoutException e) {
      // This catch must stay ahead of the IOException one, because SocketTimeoutException is its
      // subclass. Timeouts become 204 and are not retried.
      throw new XflagBackupException(ErrorCode.S3_TIMEOUT_ERROR,
          "download timeout. current timeout millis:" + httpClient.readTimeoutMillis());
    } catch (IOException e) {
      throw new XflagBackupException(ErrorCode.S3_CONNECTION_ERROR, e);
    } finally {
      // Closing in finally releases the connection on every path, including the status errors
      // thrown above.
      if (response != null) {
        response.close();
      }
    }
    return result;
  }

  /**
   * A request to storage API for uploading backup file.
   * This could throw an exception which you can retry.
   * Use upload() if you want to retry even if some semi-network error occurred.
   * @param url signed upload url.
   * @param body blob data payload which you want to upload.
   * @throws XflagBackupException
   */
  @VisibleForTesting
  public void uploadOnce(@NonNull String url, @NonNull final byte[] body) throws XflagBackupException {
    RequestBody requestBody = RequestBody.create(BLOB_MEDIA_TYPE, body);
    // The header carries base64 of the MD5, not hex. This is the value Backup sent as content_md5.
    Request request = new Request.Builder()
        .url(url)
        .put(requestBody)
        .addHeader("Content-MD5", ByteString.of(body).md5().base64())
        .build();
    Response response = null;
    try {
      response = httpClient.newCall(request).execute();
      if (response.isSuccessful() == false) {
        // possible to return error because of Content-MD5
        if(response.code() == 400) {
          // This is mapped to 203, so a rejected checksum is retried with the same body.
          throw new XflagBackupException(ErrorCode.S3_CONNECTION_ERROR,
              "upload signature validation is failed");
        } else if(response.code() == 403) {
          // presigned url forbidden error
          throw new XflagBackupException(
              ErrorCode.S3_FORBIDDEN,
              "forbidden access to S3");
        } else if (response.code() == 500) {
          throw new XflagBackupException(
              ErrorCode.S3_SERVER_ERROR,
              "S3 returns Internal Server Error");
        }
        throw new XflagBackupException(
            ErrorCode.UNKNOWN,
            "no handled http status: " + response.code());
      }
    } catch (SocketTimeoutException e) {
      throw new XflagBackupException(ErrorCode.S3_TIMEOUT_ERROR,
          "upload timeout. current timeout millis: " + httpClient.writeTimeoutMillis());
    } catch (IOException e) {
      throw new XflagBackupException(ErrorCode.S3_CONNECTION_ERROR, e);
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  @VisibleForTesting
  public String extractETagHeader(@NonNull Response response) {
    // calculated signature after upload from S3 or GCS
    String etag = response.header("ETag", "");
    // A quoted 32-hex-digit ETag is 34 characters, and substring(1, 33) drops the surrounding
    // quotes. Anything of 33 characters or fewer yields "".
    if (etag.length() <= 33) {
      return "";
    }
    // Extract md5 checksum as a hex string from inside the quotes.
    return etag.substring(1, 33);
  }

  @VisibleForTesting
  public boolean isValidMd5(@NonNull String md5, byte[] body) {
    boolean success = false;
    if (body == null) {
      return success;
    }
    ByteString byteString = ByteString.of(body);
    // okio's hex() is lowercase and equals is case-sensitive, so the ETag digest must also be
    // lowercase to match.
    if (byteString.md5().hex().equals(md5)) {
      success = true;
    }
    return success;
  }

  /**
   * If returned exception is retryable, return true.
   * Otherwise return false.
   * @param e returned exception
   * @return retryable result
   */
  private boolean isRetryException(XflagBackupException e) {
    int code = e.getCode();
    // 203 covers I/O errors, checksum mismatches and upload 400s. 206 covers storage 500s.
    if (code == ErrorCode.S3_CONNECTION_ERROR) {
      return true;
    }
    if (code == ErrorCode.S3_SERVER_ERROR) {
      return true;
    }
    return false;
  }
}
