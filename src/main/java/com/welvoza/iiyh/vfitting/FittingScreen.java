/*
 * Shows a captured photo with a sequence of downloadable overlays and lets the user step through
 * them, share the combined picture, or save it. onCreate decodes the photo from the passed path,
 * parses the passed images JSON into jar, and loads the overlay at index 0. The next and before
 * buttons move index with wraparound, and each move starts a GetImage download whose result
 * replaces overlaybmp and the overlay view. Share and save both scale overlaybmp to fit the photo,
 * draw it over the photo with overlay(), and then either write a PNG to the cache for a share
 * intent or write a JPEG to the public Pictures folder.
 */
package com.welvoza.iiyh.vfitting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.taiwan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class FittingScreen extends AppCompatActivity {
    SharedPreferences prefs;
    ImageView image, next, before, save, share;
    String title;
    /**
     * Full-resolution captured photo; share and save draw the overlay onto a copy sized from this
     * bitmap.
     */
    Bitmap ori;
    ImageView overlay;

    ImageManager imanager;

    RelativeLayout progress_layout;

    /**
     * Stays null when the "array" extra does not parse; getImage's catch then swallows the lookup
     * failure and no overlay loads.
     */
    JSONArray jar;
    /**
     * Position in jar of the overlay most recently requested.
     */
    int index = 0;

    /**
     * Last overlay that downloaded successfully; a failed download leaves the previous one in
     * place.
     */
    Bitmap overlaybmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitting);

        Bundle bundle = getIntent().getExtras();
        String path = bundle.getString("path");
        title = bundle.getString("title");

        String array = bundle.getString("array");

        imanager = new ImageManager(this);

        try {
            jar = new JSONArray(array);
        } catch (Exception k) {
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);

        prefs = getSharedPreferences("IIYH", 0);

        image = (ImageView) findViewById(R.id.result);
        next = (ImageView) findViewById(R.id.after);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index++;

                // Wraps past the end. For example, with 3 overlays, index 2 becomes 3 and is reset
                // to 0.
                if (index > jar.length() - 1) {
                    index = 0;
                }

                getImage(index);
            }
        });
        before = (ImageView) findViewById(R.id.before);
        before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index--;

                // Wraps below the start. For example, with 3 overlays, index 0 becomes -1 and is
                // reset to 2.
                if (index < 0) {
                    index = jar.length() - 1;
                }

                getImage(index);
            }
        });

        save = (ImageView) findViewById(R.id.save_image);
        share = (ImageView) findViewById(R.id.share_image);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overlaybmp is set only after a download succeeds; until then there is nothing to share.
                if (overlaybmp == null) return;

                Matrix m = new Matrix();
                // The scale is the smaller of the two size ratios, so the overlay fits within the
                // photo. For example, 500×1000 onto 1080×1440 gives 1.44 and a 720×1440 overlay.
                m.setRectToRect(new RectF(0, 0, overlaybmp.getWidth(), overlaybmp.getHeight()), new RectF(0, 0, ori.getWidth(), ori.getHeight()), Matrix.ScaleToFit.CENTER);
                // Applying the matrix yields a new bitmap with the scaled size, positioned at the
                // origin; filter=true smooths the scaling.
                Bitmap bx = Bitmap.createBitmap(overlaybmp, 0, 0, overlaybmp.getWidth(), overlaybmp.getHeight(), m, true);
                Bitmap newBitmap = overlay(ori, bx);

                shareImage(newBitmap);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saved();
            }
        });

        overlay = (ImageView) findViewById(R.id.overlay);

        ori = BitmapFactory.decodeFile(path);
        image.setImageBitmap(ori);

        // Loads the first overlay immediately so the screen opens with one shown.
        getImage(index);
    }

    /**
     * Always writes to the same cache file, so each share overwrites the previous image.
     */
    private void shareImage(final Bitmap bmp) {

        try {
            File cachePath = new File(getCacheDir(), "iiyh");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            // PNG is lossless, so the quality value 80 is ignored for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 80, stream);
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure nothing is shared and no message is shown.
            return;
        }

        File imagePath = new File(getCacheDir(), "iiyh");
        File newFile = new File(imagePath, "image.png");
        // The authority must match a FileProvider declared for this app, and the cache folder must
        // be one of its shared paths, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(this, "com.welvoza.iiyh.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        }
    }

    /**
     * Each call starts a separate download task; when several are in flight, whichever finishes
     * last sets overlaybmp and the overlay view.
     */
    private void getImage(int idx) {
        try {
            String url = jar.getJSONObject(idx).getString("image");
            new GetImage().execute(url);
        } catch (Exception k) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Runnable refreshImage(final Bitmap img) {
        return new Runnable() {
            public void run() {
                overlay.setImageBitmap(img);
            }
        };
    }

    private class GetImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(showProgress());
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            return imanager.getPNG(urls[0]);
        }

        /**
         * The progress layout is hidden even when the download returns null, and no error is shown
         * in that case.
         */
        protected void onPostExecute(Bitmap bmp) {
            runOnUiThread(dismissProgress());
            if (bmp != null) {
                overlaybmp = bmp;
                runOnUiThread(refreshImage(overlaybmp));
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

    /**
     * Output has bmp1's size and config; both bitmaps are drawn at the top-left, so any part of
     * bmp2 beyond bmp1's bounds is clipped.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Carries both success and error text, read by dismissProgressError when it runs.
     */
    String errorMessage = "";

    /**
     * Only shows a toast here; this screen's progress layout is not touched.
     */
    private Runnable dismissProgressError = new Runnable() {
        public void run() {
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Uses the same fit-and-composite steps as share. Any failure, including no overlay loaded
     * yet, reaches the catch and is reported as a toast.
     */
    private void saved() {

        try {
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, overlaybmp.getWidth(), overlaybmp.getHeight()), new RectF(0, 0, ori.getWidth(), ori.getHeight()), Matrix.ScaleToFit.CENTER);
            Bitmap bx = Bitmap.createBitmap(overlaybmp, 0, 0, overlaybmp.getWidth(), overlaybmp.getHeight(), m, true);
            Bitmap newBitmap = overlay(ori, bx);

            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "iiyh";
            File outputDir = new File(path);
            // The name is the title plus the current milliseconds, for example
            // "Dress_<millis>.jpg", so repeated saves do not overwrite each other.
            String filename = title + "_" + System.currentTimeMillis() + ".jpg";

            outputDir.mkdirs(); // create any folders if necessary

            File newFile = new File(path + "/" + filename);
            FileOutputStream out = new FileOutputStream(newFile);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            errorMessage = "Picture saved successfully to "+ newFile.getAbsolutePath();
            runOnUiThread(dismissProgressError);
        } catch (Exception j) {
            errorMessage = j.getMessage();
            runOnUiThread(dismissProgressError);
        }
    }

    /**
     * Uses the view's layout-param width and height as pixel sizes; these must be positive, since
     * MATCH_PARENT or WRAP_CONTENT are negative and createBitmap rejects them.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

}
