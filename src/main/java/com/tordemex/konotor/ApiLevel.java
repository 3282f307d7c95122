package com.tordemex.konotor;

import android.os.Build;

/** Android version checks of the chat screen. */
final class ApiLevel {
  private ApiLevel() { }

  /** Android 6.0 (API 23) and later ask for dangerous permissions at run time. */
  static boolean supportsRuntimePermissions() {
    return Build.VERSION.SDK_INT >= 23;
  }
}
