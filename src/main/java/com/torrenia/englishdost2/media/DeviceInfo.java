/*
 * Derives a hex identifier by hashing the device's Android ID together with per-call random input.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class DeviceInfo {

    public static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("android-id", androidId);
        // nanoTime and a random UUID make every call return a different 32-character value, so it
        // can't be reproduced from the Android ID.
        return md5Hex(androidId + String.valueOf(System.nanoTime()) + UUID.randomUUID().toString());

    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // & 0xFF maps the signed byte to 0-255, e.g. -1 becomes ff, and the loop pads
                // values under 16, e.g. 0x0a becomes 0a.
                String s = Integer.toHexString(hash[i] & 0xFF);
                while (s.length() < 2) s = "0" + s;
                hex.append(s);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exc) {
            Log.e("MD5", exc.getLocalizedMessage());
        }
        return null;
    }
}
