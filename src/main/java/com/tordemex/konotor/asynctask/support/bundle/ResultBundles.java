package com.tordemex.konotor.asynctask.support.bundle;

import android.os.Bundle;

/** Builds the bundles the chat tasks hand to the screen's callback. */
public final class ResultBundles {
  private ResultBundles() { }

  public static Bundle create(String key, int value) {
    Bundle b = new Bundle();
    b.putInt(key, value);
    return b;
  }
}
