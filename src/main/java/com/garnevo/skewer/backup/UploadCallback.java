/*
 * Receives the outcome of a backup upload: success or an XflagException.
 */
package com.garnevo.skewer.backup;

import com.garnevo.skewer.exception.XflagException;

/**
 * Result of Backup.upload.
 */
public interface UploadCallback {
  void onSuccess();

  void onFail(XflagException exception);
}
