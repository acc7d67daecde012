/*
 * Fetches a push registration token, subscribes it to each topic in TOPICS, then stores it under
 * "token" in the "IIYH" preferences. Any exception is logged and ends the flow before the save, so
 * the token is written only after every subscription call returns.
 */
package com.welvoza.iiyh.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "IIYH RegIntentService";
    SharedPreferences prefs;
    /**
     * Each name is subscribed as "/topics/" plus the name, for example "/topics/global".
     */
    private static final String[] TOPICS = {"global", "iiyh"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        prefs = getSharedPreferences("IIYH", Context.MODE_PRIVATE);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            subscribeTopics(token);

            // apply queues the write to disk asynchronously instead of blocking this worker
            // thread.
            prefs.edit().putString("token", token).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
