// Stand-in for the GCM client library (not served): GoogleCloudMessaging logs
// upstream messages, as there is no cloud to reach.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public void send(String to, String msgId, long timeToLive, Bundle data) throws IOException {
        Log.i("GCM", "send to=" + to + " id=" + msgId + " ttl=" + timeToLive + " data=" + data);
    }
}
