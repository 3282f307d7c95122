// Stand-in for Google Play services' InstanceID, written for this project: not the vendor's
// code. The instance id is a UUID kept in memory for the process; a token is derived locally
// from it, the sender and the scope, so the same request gives the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;

    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = id + "|" + authorizedEntity + "|" + scope;
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
