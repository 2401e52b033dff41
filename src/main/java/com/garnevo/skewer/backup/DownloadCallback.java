/*
 * Receives the outcome of a backup download: the stored bytes, or the failure.
 */
package com.garnevo.skewer.backup;

import android.support.annotation.NonNull;

import com.garnevo.skewer.exception.XflagException;

/**
 * Result of Backup.download.
 */
public interface DownloadCallback {
  void onSuccess(@NonNull byte[] data);

  void onFail(XflagException exception);
}
