/*
 * Exception for backup operations that carries an int error code. It has four constructors, each
 * of which passes straight to XflagException.
 */
package com.garnevo.skewer.backup;

import android.support.annotation.Keep;

import com.garnevo.skewer.exception.XflagException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Any exception of backup operations.
 */
@Keep public class XflagBackupException extends XflagException {

  /**
   * The annotation is kept only in source and lists no values, so it marks the code parameters but
   * doesn't restrict them at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface BackupErrorCode {
  }

  public XflagBackupException(@BackupErrorCode int code) {
    super(code);
  }

  public XflagBackupException(@BackupErrorCode int code, String msg) {
    super(code, msg);
  }

  public XflagBackupException(@BackupErrorCode int code, String msg, Throwable cause) {
    super(code, msg, cause);
  }

  /**
   * Takes the cause without a message.
   */
  public XflagBackupException(@BackupErrorCode int code, Throwable cause) {
    super(code, cause);
  }
}
