/*
 * Fetches one content item's detail by the "id" extra and shows its html in a WebView, with its
 * image as the collapsing toolbar's backdrop. A GetContentDetail task downloads the JSON off the
 * main thread. On success it stores the result in details, starts a GetImage task for the picture
 * sized to the screen width and loads the html; on any failure it shows a toast. Swipe-to-refresh
 * repeats the same fetch, and whichever outcome arrives stops the refresh spinner.
 */
package com.welvoza.iiyh.taiwan.activity;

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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.items.NewContentDetail;
import com.welvoza.iiyh.taiwan.R;

import org.json.JSONObject;

/**
 * Shows the html and the image of a news, html or ads item; "top" names its kind.
 * The detail layout's action buttons stay hidden here.
 */
public class HTMLDetailScreen extends AppCompatActivity {
    /**
     * The item id is appended as is to the end of this query string, so id "42" ends the request
     * with id=42.
     */
    String GET_CONTENT_DETAIL = "https://content.example/app-3.1/services/content/detail?id=";

    NewContentDetail details;
    WebView content_detail;
    ImageView backdrop;
    ImageManager imanager;
    String title, id, top;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set by whichever failure branch runs just before dismissProgressError shows it.
     */
    String errorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        id = bundle.getString("id");
        top = bundle.getString("top");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar)).setTitle(title);

        content_detail = (WebView) findViewById(R.id.content_detail);
        content_detail.getSettings().setJavaScriptEnabled(true);
        backdrop = (ImageView) findViewById(R.id.backdrop);
        imanager = new ImageManager(this, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetContentDetail().execute(GET_CONTENT_DETAIL + id);
            }
        });
        // Posted so it runs after layout; the spinner is turned on only if the first fetch has not
        // already filled details by then.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (details == null) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        // First fetch; the refresh listener sends the same request again later.
        new GetContentDetail().execute(GET_CONTENT_DETAIL + id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetContentDetail extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return JsonHandler.getJson(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            if (resp != null) {
                try {
                    NewContentDetail dt = new NewContentDetail();
                    dt.setResponseCode(resp.getInt("responseCode"));
                    dt.setResponseMessage(resp.getString("responseMessage"));
                    // A responseCode of 0 means success; any other code shows the server's
                    // responseMessage.
                    if (dt.getResponseCode() == 0) {
                        dt.setHtml_content(resp.getString("html"));
                        dt.setImageUrl(resp.getString("imageUrl"));
                        // details is assigned before returnRes runs because that runnable reads
                        // the html from it.
                        details = dt;
                        // The width is added as a query parameter, so with a 1080-pixel-wide
                        // display the request is imageUrl followed by "&width=1080".
                        new GetImage().execute(details.getImageUrl() + "&width=" + getDisplayWidth());
                        // Called from onPostExecute, which already runs on the main thread, so the
                        // runnable runs at once.
                        runOnUiThread(returnRes);
                    } else {
                        errorMessage = dt.getResponseMessage();
                        runOnUiThread(dismissProgressError);
                    }
                } catch (Exception e) {
                    // A missing field or wrong type in the JSON lands here, and its exception
                    // message becomes the toast.
                    errorMessage = e.getMessage();
                    runOnUiThread(dismissProgressError);
                }
            } else {
                errorMessage = "Internal Error";
                runOnUiThread(dismissProgressError);
            }
        }
    }

    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            content_detail.loadDataWithBaseURL(null, details.getHtml_content(), "text/html", "utf-8", null);
        }
    };

    private Runnable dismissProgressError = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    private class GetImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return imanager.getBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // A failed image load leaves the backdrop as it was, while the html is still shown.
            if (bmp != null) {
                backdrop.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Measured anew on each call, in pixels, from the default display.
     */
    private int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
