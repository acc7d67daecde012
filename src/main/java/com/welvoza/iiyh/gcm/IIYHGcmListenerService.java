/*
 * Turns each incoming push message into a system notification whose tap opens an HTML ad, a video
 * ad or a broadcast screen. onMessageReceived picks the large icon. When the bundle has a usable
 * "icon" URL, GetImage downloads it off the main thread and calls sendNotification from
 * onPostExecute, falling back to the launcher icon if the download yields nothing. Otherwise
 * sendNotification runs at once with the launcher icon. sendNotification first acknowledges the
 * message id upstream through sendAck, then builds and posts the notification. The prefs field is
 * assigned in onMessageReceived and must be set before sendNotification or NotificationID runs,
 * since both read it.
 */
package com.welvoza.iiyh.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.taiwan.R;
import com.welvoza.iiyh.taiwan.activity.AdsScreenHtml;
import com.welvoza.iiyh.taiwan.activity.AdsScreenVideo;
import com.welvoza.iiyh.taiwan.activity.BroadcastScreen;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class IIYHGcmListenerService extends GcmListenerService {

    private static final String TAG = "IIYHGcmListenerService";
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    SharedPreferences prefs;
    /**
     * Evaluates to 172,800,000 and is passed unchanged as the time-to-live of every
     * acknowledgement sent by sendAck.
     */
    long GCM_DEFAULT_TTL = 2 * 24 * 60 * 60 * 1000L;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        prefs = getSharedPreferences("IIYH", Context.MODE_PRIVATE);


        String iconUrl = data.getString("icon");
        System.out.println("DATA:" + data.toString());

        // Accepts the icon only if it is non-null, not blank and not the literal text "null" in
        // any letter case; getString returns null when the key is absent.
        if (iconUrl != null && iconUrl.trim().length() > 0 && !iconUrl.equalsIgnoreCase("null")) {
            // The width parameter is joined with "&", so a URL such as "…?id=3" becomes
            // "…?id=3&width=72".
            String loc = iconUrl + "&width=72";
            // The notification is posted later, from GetImage.onPostExecute, not in this method.
            new GetImage(data).execute(loc);

        } else {
            Bitmap dstBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            sendNotification(data, dstBmp);

        }


    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param data GCM message received.
     */
    private void sendNotification(Bundle data, Bitmap bmp) {
        String type = data.getString("type");
        // The ack goes out only for a non-blank id other than "null", and any exception is
        // swallowed so the notification is still shown.
        try {
            String id = data.getString("id");
            if (id != null && id.trim().length() > 0 && !id.equalsIgnoreCase("null")) {
                sendAck(id);
            }
        } catch (Exception e) {
        }


        // Matching ignores case. "html" opens AdsScreenHtml, "video" opens AdsScreenVideo, and
        // every other value, or none, opens BroadcastScreen.
        if ("html".equalsIgnoreCase(type)) {
            // Only the "content" value is forwarded to the HTML screen.
            Intent intent = new Intent(this, AdsScreenHtml.class);
            Bundle b = new Bundle();
            b.putString("content", data.getString("content"));

            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationID id = new NotificationID();
            // A fresh request code keeps this PendingIntent distinct from earlier ones, so each
            // notification keeps its own extras; FLAG_ONE_SHOT lets it fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(this, id.getID(), intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small_transparant);
            notificationBuilder.setLargeIcon(bmp);

            notificationBuilder.setContentTitle(data.getString("title"));
            notificationBuilder.setContentText(data.getString("short_desc"));

            notificationBuilder.setAutoCancel(true);

            // Sound and vibration default to on when the preference has never been written.
            if (prefs.getBoolean("sound", true))
                notificationBuilder.setSound(defaultSoundUri);
            if (prefs.getBoolean("vibration", true))
                notificationBuilder.setVibrate(new long[]{1000, 1000, 1000});
            notificationBuilder.setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getID runs a second time here, so the notification id is one above the request code:
            // with last_id at 5, the request code is 6, the id is 7 and last_id ends at 7.
            notificationManager.notify(id.getID(), notificationBuilder.build());
        } else if ("video".equalsIgnoreCase(type)) {
            Intent intent = new Intent(this, AdsScreenVideo.class);
            Bundle b = new Bundle();
            // The video screen gets the short description under the key "desc".
            b.putString("url", data.getString("url"));
            b.putString("desc", data.getString("short_desc"));

            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationID id = new NotificationID();
            PendingIntent contentIntent = PendingIntent.getActivity(this, id.getID(), intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small_transparant);
            notificationBuilder.setLargeIcon(bmp);

            notificationBuilder.setContentTitle(data.getString("title"));
            notificationBuilder.setContentText(data.getString("short_desc"));

            notificationBuilder.setAutoCancel(true);

            if (prefs.getBoolean("sound", true))
                notificationBuilder.setSound(defaultSoundUri);
            if (prefs.getBoolean("vibration", true))
                notificationBuilder.setVibrate(new long[]{1000, 1000, 1000});
            notificationBuilder.setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id.getID(), notificationBuilder.build());
        } else {
            // Unknown or missing types also land here, with only a title and a message.
            Intent intent = new Intent(this, BroadcastScreen.class);
            Bundle b = new Bundle();
            b.putString("title", data.getString("title"));
            b.putString("message", data.getString("message"));

            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationID id = new NotificationID();
            PendingIntent contentIntent = PendingIntent.getActivity(this, id.getID(), intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small_transparant);
            notificationBuilder.setLargeIcon(bmp);

            notificationBuilder.setContentTitle(data.getString("title"));
            // The notification text still comes from short_desc; "message" reaches BroadcastScreen
            // only through the extras.
            notificationBuilder.setContentText(data.getString("short_desc"));

            notificationBuilder.setAutoCancel(true);

            if (prefs.getBoolean("sound", true))
                notificationBuilder.setSound(defaultSoundUri);
            if (prefs.getBoolean("vibration", true))
                notificationBuilder.setVibrate(new long[]{1000, 1000, 1000});
            notificationBuilder.setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id.getID(), notificationBuilder.build());
        }


    }


    /**
     * Keeps a counter persisted under "last_id", so ids keep growing across service restarts; each
     * new instance starts from the stored value.
     */
    public class NotificationID {
        /**
         * Reads the outer prefs field when constructed, so a null prefs would throw here.
         */
        private AtomicInteger c = new AtomicInteger(prefs.getInt("last_id", 0));

        public int getID() {
            // After Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
            int id = c.incrementAndGet();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_id", id);
            // commit writes synchronously, so the next NotificationID created sees this value.
            editor.commit();
            return id;
        }
    }

    private class GetImage extends AsyncTask<String, Void, Bitmap> {
        Bundle cdata;
        ImageManager imanager;

        public GetImage(Bundle data) {
            cdata = data;
            // The application context is used so the loader does not hold on to the service
            // itself.
            imanager = new ImageManager(getApplicationContext());
        }


        @Override
        protected Bitmap doInBackground(String... params) {

            // params[0] is the icon URL that already carries the width parameter.
            return imanager.getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // A failed download still produces a notification, using the launcher icon instead.
            if (bmp != null) {

                sendNotification(cdata, bmp);


            } else {
                Bitmap dstBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                sendNotification(cdata, dstBmp);
            }
        }
    }

    /**
     * Sends an upstream acknowledgement for a received message id on a background AsyncTask,
     * without blocking the caller.
     */
    public void sendAck(final String id) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(IIYHGcmListenerService.this);

                try {
                    Bundle data = new Bundle();
                    // The payload carries the command "ack_content" and the id of the message
                    // being acknowledged.
                    data.putString("cmd", "ack_content");
                    data.putString("message_id", id);

                    // A random UUID gives each upstream send its own message id.
                    String msgId = UUID.randomUUID().toString();
                    gcm.send(PROJECT_NUMBER + "@gcm.googleapis.com", msgId, GCM_DEFAULT_TTL, data);
                    msg = msgId;
                } catch (IOException ex) {
                    Log.e("IIYH GCM", "IOException while sending registration id", ex);


                }
                // Returns the upstream message id, or an empty string when send threw an
                // IOException.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                System.out.println("REG ID:" + msg);
            }
        }.execute(null, null, null);

    }
}
