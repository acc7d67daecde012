/*
 * Shows the detail of one content item. The launching intent's extras supply a title and an id,
 * and the id is appended to a detail endpoint and fetched off the UI thread. A successful JSON
 * reply is copied into a NewContentDetail: its HTML fills a WebView, and its image is fetched at
 * the screen's width for the backdrop. Pull-to-refresh repeats the same fetch. The swipe spinner
 * runs while a request is pending, and every outcome clears it, either through returnRes on
 * success or through dismissProgressError, which toasts errorMessage.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoza.iiyh.UnityPlayerActivity;
import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.items.NewContentDetail;
import com.welvoza.iiyh.taiwan.R;

import org.json.JSONObject;

public class MarkerDetailScreen extends AppCompatActivity {
    /**
     * The id is concatenated raw onto the query string, so id "42" requests "...detail?id=42".
     */
    String GET_CONTENT_DETAIL = "https://content.example/app-3.1/services/content/detail?id=";

    NewContentDetail details;
    WebView marker_detail;
    String title, id;
    ImageView marker_image;
    ImageManager imanager;
    TextView scan_button;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shared between onPostExecute and dismissProgressError, so it must be set before that
     * runnable is run, because the runnable reads it at that moment.
     */
    String errorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_detail);

        // The title becomes the collapsing toolbar's title, and the id keys every fetch made by
        // this screen.
        Bundle bundle = this.getIntent().getExtras();
        title = bundle.getString("title");
        id = bundle.getString("id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(title);

        marker_detail = (WebView) findViewById(R.id.content_detail);
        marker_detail.getSettings().setJavaScriptEnabled(true);
        marker_detail.getSettings().setLoadWithOverviewMode(true);
        marker_image = (ImageView) findViewById(R.id.backdrop);

        imanager = new ImageManager(this, false);

        scan_button = (TextView) findViewById(R.id.scan_button);
        scan_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent AppIntent = new Intent(MarkerDetailScreen.this, UnityPlayerActivity.class);
                startActivity(AppIntent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new GetContentDetail().execute(
                        GET_CONTENT_DETAIL + id);
                }
            }
        );

        // This is the initial load. Posting setRefreshing defers it until the layout has been
        // attached and laid out.
        new GetContentDetail().execute(GET_CONTENT_DETAIL + id);
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the backdrop off the UI thread. A null bitmap leaves whatever the backdrop already
     * shows.
     */
    private class GetImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return imanager.getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if (bmp != null) {
                marker_image.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Success path: stops the spinner, reveals the scan button and renders the stored HTML with a
     * null base URL. It reads details, so it must only run after details has been assigned.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            scan_button.setVisibility(View.VISIBLE);
            marker_detail.loadDataWithBaseURL(null, details.getHtml_content(),
                    "text/html", "utf-8", null);
        }
    };


    private class GetContentDetail extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first load, while no details exist yet, forces the spinner on. A
                    // swipe refresh already shows its own spinner.
                    if (details == null)
                        mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject respon = null;
            try {
                // Any exception from the request is swallowed and yields null, which onPostExecute
                // then reports as "Internal Error".
                respon = JsonHandler.getJson(params[0]);
            }
            catch (Exception ex){
                // a failed request leaves the response null
            }
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            if (resp != null) {
                try {
                    NewContentDetail dt = new NewContentDetail();
                    dt.setResponseCode(resp.getInt("responseCode"));
                    dt.setResponseMessage(resp.getString("responseMessage"));
                    // A responseCode of 0 means success, and any other code toasts the server's
                    // responseMessage. A missing or mistyped field throws a JSONException, whose
                    // message the catch below toasts instead.
                    if (dt.getResponseCode() == 0) {
                        dt.setId(resp.getString("id"));
                        dt.setType(resp.getString("type"));
                        dt.setTitle(resp.getString("title"));
                        dt.setSubTitle(resp.getString("subTitle"));
                        dt.setHtml_content(resp.getString("html"));
                        dt.setImageUrl(resp.getString("imageUrl"));
                        dt.setLat(resp.getDouble("lat"));
                        dt.setLongitude(resp.getDouble("lng"));

                        // Assigned only after every field has parsed, so a partial or failed reply
                        // never replaces details from an earlier load.
                        details = dt;

                        // Appends the pixel width, so an imageUrl of "...?id=7" on a 1080-pixel
                        // display requests "...?id=7&width=1080".
                        new GetImage().execute(details.getImageUrl() + "&width=" + getDisplayWidth());

                        // onPostExecute already runs on the UI thread, so runOnUiThread executes
                        // the runnable immediately rather than queuing it.
                        runOnUiThread(returnRes);
                    }
                    else{
                        errorMessage = dt.getResponseMessage();
                        runOnUiThread(dismissProgressError);
                    }

                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    runOnUiThread(dismissProgressError);
                }
            } else {
                errorMessage = "Internal Error";
                runOnUiThread(dismissProgressError);
            }
        }
    }

    private Runnable dismissProgressError = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Caches the width in pixels after the first lookup, with 0 meaning it has not been measured
     * yet.
     */
    private int displayWidth = 0;

    private int getDisplayWidth() {
        // Repeat calls, such as every refresh, return the cached value without querying the window
        // manager again.
        if (displayWidth > 0) return displayWidth;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.displayWidth = size.x;
        return displayWidth;
    }
}
