/*
 * Runs a camera screen that loads one content item, shows its overlay image over a live preview,
 * and lets the user capture a frame to carry into the fitting screen. onCreate wires the
 * TextureView and buttons, then starts GetContentDetail, which fetches the item's JSON. On success
 * it chains into GetImage to download the overlay PNG. Only after that download does returnRes
 * reveal the capture button, so capturing needs the overlay first. Capture freezes the current
 * frame into a preview, retake returns to the live view, and confirm writes the frame to storage
 * and passes its path, the title and the raw images JSON to FittingScreen.
 */
package com.welvoza.iiyh.vfitting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.items.NewContentDetail;
import com.welvoza.iiyh.taiwan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraTextureScreen extends AppCompatActivity {
    public static String TAG = "CameraActivity";
    private CameraSurfaceTextureListener mCameraSurfaceTextureListener;
    private TextureView mTextureView;
    private RelativeLayout mLayout;
    private RelativeLayout progress_layout;
    /**
     * Created once in onResume and reused on later resumes, enabled there and disabled in onPause.
     */
    private OrientationEventListener mOrientationEventListener;

    private ImageView capture, capture_ok, retake, result, overlay_image;
    private RelativeLayout holder;
    TextView camdesc;

    /**
     * Set true only by returnRes, once the overlay has been downloaded and shown.
     */
    private boolean dataloaded = false;

    SharedPreferences prefs;

    ImageManager imanager;
    String filePhoto;
    /**
     * Overlay image URL taken from the content response and handed to GetImage.
     */
    private String overlay;
    /**
     * Most recent captured frame; each capture replaces it, and the confirm button writes
     * whichever frame is current.
     */
    Bitmap result_bitmap;
    private ArrayList<String> images;
    /**
     * Raw JSON text of the content's images array, forwarded unchanged to FittingScreen, which
     * parses it again.
     */
    String arrayImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_texture);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Bundle bundle = getIntent().getExtras();
        final String id = bundle.getString("id");
        final String title = bundle.getString("title");
        final String desc = bundle.getString("desc");
        // getBoolean returns false when the "ar" extra is absent, which selects the content-detail
        // endpoint below.
        boolean fromar = bundle.getBoolean("ar");

        // Mode 0 is MODE_PRIVATE; the same "IIYH" file is opened by FittingScreen and supplies the
        // channel id used in the request URLs.
        prefs = getSharedPreferences("IIYH", 0);
        mCameraSurfaceTextureListener = new CameraSurfaceTextureListener(this);

        mTextureView = (TextureView) findViewById(R.id.texture);
        mTextureView.setSurfaceTextureListener(mCameraSurfaceTextureListener);

        imanager = new ImageManager(this);

        progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);
        mLayout = (RelativeLayout) findViewById(R.id.layout);
        capture = (ImageView) findViewById(R.id.capture);
        capture_ok = (ImageView) findViewById(R.id.capture_ok);
        retake = (ImageView) findViewById(R.id.retake);
        result = (ImageView) findViewById(R.id.result);
        overlay_image = (ImageView) findViewById(R.id.overlay);
        holder = (RelativeLayout) findViewById(R.id.preview);

        camdesc = (TextView) findViewById(R.id.cam_desc);

        //set description
        camdesc.setText(desc);

        //actions
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // TextureView.getBitmap returns null when its surface is not available, so the
                // preview only switches when a real frame was grabbed.
                result_bitmap = mTextureView.getBitmap();

                if (result_bitmap != null) {
                    // The click already runs on the UI thread, so runOnUiThread executes the
                    // runnable immediately rather than queueing it.
                    runOnUiThread(refreshImage(result_bitmap));
                }

            }
        });

        capture_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // writePhoto returns the saved file's path; FittingScreen decodes the photo from
                // that path, so the path must point at the written file.
                String path = imanager.writePhoto(result_bitmap, "temp");

                Intent SubIntent = new Intent(CameraTextureScreen.this, FittingScreen.class);

                Bundle b = new Bundle();
                b.putString("title", title);
                b.putString("path", path);
                b.putString("array", arrayImages);

                SubIntent.putExtras(b);

                startActivity(SubIntent);
                // Finishing here removes the camera screen from the back stack, so leaving
                // FittingScreen does not return to this preview.
                finish();

            }
        });

        retake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake only flips visibility back to the live view; result_bitmap keeps the old
                // frame until the next capture overwrites it.
                runOnUiThread(refreshCamera());
            }
        });

        // Capture stays hidden until returnRes runs, so no frame can be taken before the overlay
        // is on screen.
        capture.setVisibility(View.INVISIBLE);

        // The ar flag picks between two endpoints; both send the id plus the stored channel id, or
        // a fixed default when none is stored.
        if (fromar) {
            new GetContentDetail().execute("https://iiyh-api.example/iiyh-3.1/fservices/ar-content?t=" + id + "&ch=" + prefs.getString("channel_id", "4c902790d5d62"));
        } else {
            new GetContentDetail().execute("https://iiyh-api.example/iiyh-3.1/services/content/detail?id=" + id + "&ch=" + prefs.getString("channel_id", "4c902790d5d62"));
        }
    }

    /**
     * refreshCamera and refreshImage are opposite visibility states of the same views: live
     * preview with the capture button, versus frozen frame without it.
     */
    private Runnable refreshCamera() {
        return new Runnable() {
            public void run() {
                holder.setVisibility(View.INVISIBLE);
                capture.setVisibility(View.VISIBLE);
                camdesc.setVisibility(View.VISIBLE);
                overlay_image.setVisibility(View.VISIBLE);
            }
        };
    }

    private Runnable refreshImage(final Bitmap img) {
        return new Runnable() {
            public void run() {
                holder.setVisibility(View.VISIBLE);
                capture.setVisibility(View.INVISIBLE);
                camdesc.setVisibility(View.INVISIBLE);
                // The overlay view is left untouched here; refreshCamera sets it visible again on
                // retake.
                result.setImageBitmap(img);
            }
        };
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lazy creation keeps a single listener instance, so each resume does not register a new
        // one.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                private int mOrientation;

                @Override
                public void onOrientationChanged(int orientation) {
                    // The previous bucket is kept so that only a change between quarters is
                    // reported.
                    int lastOrientation = mOrientation;

                    // Degrees are bucketed into quarters centred on 0, 90, 180 and 270. For
                    // example, 100 gives 1, 200 gives 2, 300 gives 3 and 350 gives 0. A negative
                    // reading passes the orientation < 45 test and also lands in 0.
                    if (orientation >= 315 || orientation < 45) {
                        if (mOrientation != 0) {
                            mOrientation = 0;
                        }
                    } else if (orientation >= 45 && orientation < 135) {
                        if (mOrientation != 1) {
                            mOrientation = 1;
                        }
                    } else if (orientation >= 135 && orientation < 225) {
                        if (mOrientation != 2) {
                            mOrientation = 2;
                        }
                    } else {
                        if (mOrientation != 3) {
                            mOrientation = 3;
                        }
                    }
                    // The bucket is only logged on a change; nothing else reads mOrientation.
                    if (lastOrientation != mOrientation) {
                        Log.d("!!!!", "rotation!!! lastOrientation:" + lastOrientation + " mOrientation:" + mOrientation + " orientaion:" + orientation);
                    }
                }
            };
        }

        // enable is skipped on devices without an orientation sensor; disable in onPause is still
        // called.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume always runs before onPause, so the listener has been created by this point.
        mOrientationEventListener.disable();

    }

    /**
     * On success, shows the overlay and then runs returnRes. On a null bitmap the progress layout
     * is hidden with an error and capture stays hidden.
     */
    private class GetImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            // The first URL is the overlay address passed in by GetContentDetail; a null result is
            // treated as failure in onPostExecute.
            return imanager.getPNG(urls[0]);
        }

        protected void onPostExecute(Bitmap bmp) {

            if (bmp != null) {
                overlay_bitmap = bmp;
                overlay_image.setImageBitmap(overlay_bitmap);
                overlay_image.setVisibility(View.VISIBLE);

                runOnUiThread(returnRes);
            } else {
                errorMessage = "Internal Error";
                runOnUiThread(dismissProgressError);
            }
        }
    }

    /**
     * Shared message slot: each error path stores its text here just before posting
     * dismissProgressError, which reads it when it runs.
     */
    String errorMessage = "";

    /**
     * Hides the spinner but leaves capture hidden, so after any load error the user cannot take a
     * photo.
     */
    private Runnable dismissProgressError = new Runnable() {
        public void run() {
            progress_layout.setVisibility(View.GONE);

            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Final success step of the load chain; the capture button becomes usable only here.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
            progress_layout.setVisibility(View.GONE);
            capture.setVisibility(View.VISIBLE);
            dataloaded = true;
        }
    };

    Bitmap overlay_bitmap = null;

    /**
     * Any exception during the request becomes a null response, which onPostExecute reports as an
     * error.
     */
    private class GetContentDetail extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the spinner shows before the request begins.
            runOnUiThread(showProgress());
        }
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject respon = null;
            try {
                respon = JsonHandler.getJson(params[0]);
            } catch (Exception j) {
                // error when do request
            }
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {

            if (resp != null) {
                try {
                    NewContentDetail dt = new NewContentDetail();
                    // An err_code of 0 is the only value treated as success; any other code shows
                    // the server's message instead.
                    dt.setResponseCode(resp.getInt("err_code"));
                    dt.setResponseMessage(resp.getString("message"));

                    if (dt.getResponseCode() == 0) {

                        JSONObject data = resp.getJSONObject("content");

                        overlay = data.getString("overlay_image");

                        JSONArray jar = data.getJSONArray("images");

                        // The raw array text is kept before the loop so it can be forwarded even
                        // though images holds only the extracted URLs.
                        arrayImages = jar.toString();

                        images = new ArrayList<String>(jar.length());

                        // Each element must be an object with an "image" string; a missing key
                        // throws and falls into the catch below. For example, three elements give
                        // a three-entry images list in the same order.
                        for (int x = 0; x < jar.length(); x++) {
                            JSONObject dtx = jar.getJSONObject(x);
                            images.add(x, dtx.getString("image"));
                        }

                        // Chains the overlay download; the progress layout stays visible until
                        // GetImage finishes.
                        new GetImage().execute(overlay);

                    } else {
                        errorMessage = dt.getResponseMessage();
                        runOnUiThread(dismissProgressError);
                    }

                } catch (Exception j) {
                    // Parsing errors, such as a missing "content" or "overlay_image" key, surface
                    // as the JSON exception's message.
                    errorMessage = j.getMessage();
                    runOnUiThread(dismissProgressError);
                }
            } else {
                errorMessage = "Internal Error";
                runOnUiThread(dismissProgressError);
            }
        }

    }

    private Runnable showProgress() {
        return new Runnable() {
            public void run() {
                progress_layout.setVisibility(View.VISIBLE);
            }
        };
    }

    private Runnable dismissProgress() {
        return new Runnable() {
            public void run() {
                progress_layout.setVisibility(View.GONE);
            }
        };
    }
}
