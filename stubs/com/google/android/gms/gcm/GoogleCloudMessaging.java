// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging), written
// for this project: not the vendor's code. Only the scope name used to ask InstanceID for a token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
