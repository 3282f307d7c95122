package com.tordemex.konotor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Loads a picture from a file or http url, keeping a copy under the cache dir by name. */
public final class ImageLoader {
  private ImageLoader() { }

  public static Bitmap loadBitmap(Context context, String url, String name) {
    if (url == null) {
      return null;
    }
    try {
      InputStream in = url.startsWith("http") ? new URL(url).openStream()
          : LogUtils.openFileStream(url);
      File cached = new File(context.getCacheDir(), name);
      FileOutputStream out = new FileOutputStream(cached);
      out.write(HttpUtils.readAll(in));
      out.close();
      return BitmapFactory.decodeFile(cached.getPath());
    } catch (Exception e) {
      LogUtils.logException(e);
      return null;
    }
  }
}
