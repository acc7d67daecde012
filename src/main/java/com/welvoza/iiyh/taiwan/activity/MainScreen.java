/*
 * Shows the content list of the stored channel and routes taps, searches and menu choices to other
 * screens. getContent runs a GetContentList task for the channel in the "IIYH" preferences. On
 * success it replaces contents and builds a fresh RecyclerAdapter over it; otherwise it toasts the
 * error, and both paths stop the refresh spinner. Taps come through ItemClickSupport as adapter
 * positions that clickAction looks up in the same contents list the adapter shows. Creating the
 * screen also starts the registration service.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvoza.iiyh.UnityPlayerActivity;
import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.gcm.RegistrationIntentService;
import com.welvoza.iiyh.items.ContentItem;
import com.welvoza.iiyh.items.IIYHContent;
import com.welvoza.iiyh.taiwan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The home screen: lists the stored channel's content and leads to every other screen through its
 * menu.
 */
public class MainScreen extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerAdapter adapter;
    SharedPreferences prefs;
    String errorMessage = "";
    IIYHContent pageContent;
    /**
     * Starts empty, so the first spinner check and clickAction see no rows until a fetch succeeds;
     * each successful fetch swaps in a new list.
     */
    ArrayList<ContentItem> contents = new ArrayList<ContentItem>();
    /**
     * Cached screen width in pixels; 0 means not measured yet.
     */
    private int displayWidth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        prefs = getSharedPreferences("IIYH", MODE_PRIVATE);
        startService(new Intent(this, RegistrationIntentService.class));

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getContent();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                clickAction(position);
            }
        });

        // Posted so it runs after layout; the spinner shows only if no rows have arrived by then.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (contents.size() == 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        getContent();
    }

    private void getContent() {
        // With no channel_id stored, the default channel id given here is used, the same one the
        // helper tests expect.
        new GetContentList().execute("https://content-service.example/iiyh-3.1/services/content/list?ch=" + prefs.getString("channel_id", "4c902790d5d62"));
    }

    /**
     * Type matching ignores case. For "ads" or "html" with a usable targetUrl, the URL opens in
     * whatever app handles it and nothing else happens; a targetUrl that is blank or the text
     * "null" falls through to the detail screen with top "ADS" or "HTML". "news" gives top "NEWS".
     */
    private void clickAction(int position) {
        ContentItem contn = contents.get(position);
        String top = null;
        if (contn.getType().equalsIgnoreCase("ads") || contn.getType().equalsIgnoreCase("html")) {
            if (contn.getTargetUrl() != null && contn.getTargetUrl().trim().length() > 0 && !contn.getTargetUrl().equalsIgnoreCase("null")) {
                try {
                    openAction(contn.getTargetUrl());
                } catch (Exception e) {
                }
                // The tap ends here even if opening the URL failed.
                return;
            }
            top = contn.getType().toUpperCase();
        } else if (contn.getType().equalsIgnoreCase("news")) {
            top = "NEWS";
        }

        Intent SubIntent;
        Bundle b = new Bundle();
        b.putString("title", contn.getTitle());
        b.putString("id", contn.getId());
        // Example: an item of type "Html" without a target reaches here with top "HTML" and opens
        // HTMLDetailScreen with title, id and top.
        if (top != null) {
            SubIntent = new Intent(this, HTMLDetailScreen.class);
            b.putString("top", top);
        } else if (contn.getType().equalsIgnoreCase("MARKER_INFO")) {
            SubIntent = new Intent(this, MarkerDetailScreen.class);
        } else if (contn.getType().equalsIgnoreCase("POI")) {
            SubIntent = new Intent(this, POIDetailScreen.class);
            b.putString("top", "Details");
        } else if (contn.getType().equalsIgnoreCase("PARENT")) {
            SubIntent = new Intent(this, SubMenuScreen.class);
        } else {
            // Any other type is ignored and the tap does nothing.
            return;
        }
        SubIntent.putExtras(b);
        startActivity(SubIntent);
    }

    private void openAction(String url) throws Exception {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screen, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Only a submitted query opens the results screen, as an ACTION_SEARCH intent with the
        // text under SearchManager.QUERY; typing alone is left to the default behavior.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent SubIntent = new Intent(MainScreen.this, SearchResultsScreen.class);
                SubIntent.setAction(Intent.ACTION_SEARCH);
                SubIntent.putExtra(SearchManager.QUERY, query);
                startActivity(SubIntent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        // Each known item opens its screen with a plain intent; unknown items go to the default
        // handling.
        int itemId = item.getItemId();
        if (itemId == R.id.action_directory) {
            screen = MainDirectoryScreen.class;
        } else if (itemId == R.id.action_scan) {
            screen = UnityPlayerActivity.class;
        } else if (itemId == R.id.action_profile) {
            // Only a member who has logged in has a profile to show.
            screen = prefs.getString("token_member", "").length() > 0 ? ProfileScreen.class : LoginScreen.class;
        } else if (itemId == R.id.action_registration) {
            screen = RegistrationScreen.class;
        } else if (itemId == R.id.action_settings) {
            screen = SettingScreen.class;
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    /**
     * Stops the spinner and shows errorMessage, which the failure branch sets just before posting
     * this.
     */
    private Runnable dismissProgressError = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            // A new adapter is built over the list just fetched rather than updating the old one,
            // so rows always match contents as clickAction reads it.
            adapter = new RecyclerAdapter(MainScreen.this, contents);
            mRecyclerView.setAdapter(adapter);
        }
    };

    private class GetContentList extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return JsonHandler.getJson(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            // A null reply is reported as "Internal Error".
            if (resp == null) {
                errorMessage = "Internal Error";
                runOnUiThread(dismissProgressError);
                return;
            }
            try {
                pageContent = new IIYHContent();
                pageContent.setResponseCode(resp.getInt("responseCode"));
                pageContent.setResponseMessage(resp.getString("responseMessage"));
                // responseCode 0 means success; addPage reads the page's items from the same reply
                // before contents is replaced.
                if (pageContent.getResponseCode() == 0) {
                    pageContent.addPage(resp);
                    // contents is reassigned before returnRes runs, since the new adapter is built
                    // from this field.
                    contents = pageContent.getContents();
                    runOnUiThread(returnRes);
                } else {
                    errorMessage = pageContent.getResponseMessage();
                    runOnUiThread(dismissProgressError);
                }
            } catch (Exception e) {
                // Missing or mistyped fields in the reply end here with the exception's message.
                errorMessage = e.getMessage();
                runOnUiThread(dismissProgressError);
            }
        }
    }

    /**
     * Two row kinds: items of type "ads" use the ads row layout, all others the normal one; the
     * byte constants are the view type ids.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final byte NORMAL = 1;
        public final byte ADS = 2;
        private List<ContentItem> contentItemList;
        private Activity mContext;
        private ImageManager imageManager;

        public RecyclerAdapter(Activity context, List<ContentItem> feedItemList) {
            this.contentItemList = feedItemList;
            this.mContext = context;
            imageManager = new ImageManager(mContext, false, false);
        }

        @Override
        public int getItemViewType(int position) {
            // Case-insensitive, so "ADS" and "Ads" also get the ads layout.
            return contentItemList.get(position).getType().equalsIgnoreCase("ads") ? ADS : NORMAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            if (viewType == ADS) {
                return new AdsListRowHolder(inflater.inflate(R.layout.mainlist_ads, viewGroup, false));
            }
            return new MainListRowHolder(inflater.inflate(R.layout.mainlist_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContentItem cItem = contentItemList.get(position);
            // The holder's own view type picks the cast, matching the class onCreateViewHolder
            // built for it.
            if (holder.getItemViewType() == ADS) {
                // ads fall back to the main image when no icon is given
                String urel = cItem.getIconUrl();
                // An icon URL that is blank or the text "null" is replaced by the main image URL.
                if (urel.trim().length() == 0 || urel.equalsIgnoreCase("null")) {
                    urel = cItem.getImageUrl();
                }
                // Only URLs longer than five characters after trimming get the width; an empty URL
                // stays empty. With a 720-pixel screen, a URL u becomes u + "&width=720".
                if (urel.trim().length() > 5) {
                    urel = urel + "&width=" + getDisplayWidth();
                }
                AdsListRowHolder vholder = (AdsListRowHolder) holder;
                vholder.adsImage.setTag(urel);
                imageManager.displayImage(urel, mContext, vholder.adsImage, false);
                // Title and short description are parsed as HTML, so markup in them is rendered
                // rather than shown as text.
                vholder.title.setText(Html.fromHtml(cItem.getTitle()));
                vholder.desc.setText(Html.fromHtml(cItem.getShortDesc()));
            } else {
                String ureln = cItem.getImageUrl();
                if (ureln.trim().length() > 5) {
                    ureln = ureln + "&width=" + getDisplayWidth();
                }
                MainListRowHolder vholderm = (MainListRowHolder) holder;
                vholderm.thumbnail.setTag(ureln);
                imageManager.displayImage(ureln, mContext, vholderm.thumbnail, false);
                vholderm.title.setText(Html.fromHtml(cItem.getTitle()));
                vholderm.desc.setText(Html.fromHtml(cItem.getShortDesc()));
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return contentItemList != null ? contentItemList.size() : 0;
        }
    }

    /**
     * Measured once on first use and reused for every row after; the width is in pixels from the
     * default display.
     */
    private int getDisplayWidth() {
        if (displayWidth <= 0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
        }
        return displayWidth;
    }
}
