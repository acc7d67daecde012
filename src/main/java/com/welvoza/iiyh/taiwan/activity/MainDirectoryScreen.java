/*
 * Shows a channel's directory as a scrolling list that is fetched page by page as JSON, and opens
 * a detail screen or a link when a row is tapped. onCreate sets up the toolbar, pull-to-refresh
 * and tap handling, then getContent starts the first fetch and adds a scroll listener that asks
 * for the next page at the end of the list. Two AsyncTasks fetch in the background and, in
 * onPostExecute, fold the reply into the shared pageContent and contents fields. They then run
 * returnRes to bind the adapter, or dismissProgressError to show a toast. The loadmoreenable and
 * ngeloadmore flags keep page requests to one at a time and stop them after the last page.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welvoza.iiyh.core.ImageManager;
import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.items.ContentItem;
import com.welvoza.iiyh.items.IIYHContent;
import com.welvoza.iiyh.taiwan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainDirectoryScreen extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    SharedPreferences prefs;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerAdapter adapter;
    /**
     * Set by the fetch tasks just before they run dismissProgressError, which shows it as a toast.
     */
    String errorMessage = "";
    /**
     * Rows shown by the adapter and indexed by clickAction. The fetch tasks replace this reference
     * with pageContent.getContents(), so returnRes compares references to decide whether to build
     * a new adapter.
     */
    ArrayList<ContentItem> contents = new ArrayList<ContentItem>();
    /**
     * True while pageContent reports fewer loaded pages than its total. Once the last page is in,
     * it turns false and the scroll listener stops asking for more.
     */
    private boolean loadmoreenable = true;
    /**
     * Set when a next-page request starts and cleared when it returns, so repeated scroll events
     * at the end of the list do not start overlapping requests.
     */
    private boolean ngeloadmore = false;
    LinearLayoutManager mLayoutManager;
    /**
     * Screen width in pixels, cached by getDisplayWidth; zero or less means it has not been
     * measured yet.
     */
    private int displayWidth = 0;

    /**
     * Holds the parsed pages; its current page and total page count drive the next-page URL and
     * loadmoreenable.
     */
    IIYHContent pageContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Directory");
        // Set before any user action, so result code 77 goes back to the caller however this
        // screen is closed.
        setResult(77);


        // Source of the channel_id that all three request URLs are built from; a fixed default id
        // is used when none is stored.
        prefs = getSharedPreferences("IIYH", MODE_PRIVATE);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRefreshContent();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Taps are resolved by adapter position into contents, so contents must hold the same
        // list, in the same order, that the adapter shows.
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                clickAction(position);
            }
        });

        getContent();
    }

    /**
     * Routes a tapped row by its type, compared without regard to case. ads and html open the link
     * when one is usable, and otherwise open HTMLDetailScreen with a "top" tag. MARKER_INFO, news,
     * POI and PARENT each open their own screen with the title and id. Any other type does
     * nothing.
     */
    private void clickAction(int position){
        ContentItem contn = contents.get(position);
        if(contn.getType().equalsIgnoreCase("ads")){
            // A target URL counts as usable only if it is non-null, not blank and not the literal
            // text "null".
            if(contn.getTargetUrl()!=null && contn.getTargetUrl().trim().length()>0 && !contn.getTargetUrl().equalsIgnoreCase("null")){
                // If no app can open the URL, the exception is swallowed and the tap does nothing.
                try {
                    openAction(contn.getTargetUrl());
                } catch (Exception e) {

                }
            }else{
                Intent SubIntent = new Intent(MainDirectoryScreen.this, HTMLDetailScreen.class);
                Bundle b = new Bundle();
                b.putString("title", contn.getTitle());
                b.putString("id", contn.getId());
                b.putString("top", "ADS");
                SubIntent.putExtras(b);
                startActivity(SubIntent);
            }
        }else if(contn.getType().equalsIgnoreCase("html")){
            if(contn.getTargetUrl()!=null && contn.getTargetUrl().trim().length()>0 && !contn.getTargetUrl().equalsIgnoreCase("null")){
                // html rows with a link open it inside the app through DetailWeb, whereas ads rows
                // hand theirs to an outside app.
                Intent SubIntent = new Intent(MainDirectoryScreen.this, DetailWeb.class);
                Bundle b = new Bundle();
                b.putString("URL", contn.getTargetUrl());
                b.putString("title", contn.getTitle());
                SubIntent.putExtras(b);
                startActivity(SubIntent);
            }else{
                Intent SubIntent = new Intent(MainDirectoryScreen.this, HTMLDetailScreen.class);
                Bundle b = new Bundle();
                b.putString("title", contn.getTitle());
                b.putString("id", contn.getId());
                b.putString("top", "HTML");
                SubIntent.putExtras(b);
                startActivity(SubIntent);
            }
        }else if(contn.getType().equalsIgnoreCase("MARKER_INFO")){
            Intent SubIntent = new Intent(MainDirectoryScreen.this, MarkerDetailScreen.class);
            Bundle b = new Bundle();
            b.putString("title", contn.getTitle());
            b.putString("id", contn.getId());
            SubIntent.putExtras(b);
            startActivity(SubIntent);
        }else if(contn.getType().equalsIgnoreCase("news")){
            Intent SubIntent = new Intent(MainDirectoryScreen.this, HTMLDetailScreen.class);
            Bundle b = new Bundle();
            b.putString("title", contn.getTitle());
            b.putString("id", contn.getId());
            b.putString("top", "NEWS");
            SubIntent.putExtras(b);
            startActivity(SubIntent);
        }else if(contn.getType().equalsIgnoreCase("POI")){
            Intent SubIntent = new Intent(MainDirectoryScreen.this, POIDetailScreen.class);
            Bundle b = new Bundle();
            b.putString("title", contn.getTitle());
            b.putString("id", contn.getId());
            b.putString("top", "Details");
            SubIntent.putExtras(b);
            startActivity(SubIntent);
        }else if(contn.getType().equalsIgnoreCase("PARENT")){
            // PARENT rows open a nested menu keyed by the item id and get no "top" tag.
            Intent SubIntent = new Intent(MainDirectoryScreen.this, SubMenuScreen.class);
            Bundle b = new Bundle();
            b.putString("id", contn.getId());
            b.putString("title", contn.getTitle());
            SubIntent.putExtras(b);
            startActivity(SubIntent);
        }
    }

    /**
     * Posting the spinner check defers it to the view's message queue, and it shows only while no
     * rows are loaded yet.
     */
    private void getContent(){
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (contents.size() == 0) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        // The first call starts from an empty page store; a later call keeps whatever is already
        // loaded.
        if (pageContent == null) {
            pageContent = new IIYHContent();
            contents = new ArrayList<>();
        }
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Example: with 20 items, 5 visible and the first visible at index 15, 5 + 15
                    // >= 20, so the next page is requested.
                    if (dy > 0) //check for scroll down
                    {
                        int visibleItemCount = mLayoutManager.getChildCount();
                        int totalItemCount = mLayoutManager.getItemCount();
                        int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                        // reached the end of the list: load the next page
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // No paging is attempted until the first page has produced rows.
                            if (contents != null && contents.size() > 0) {
                                if (!ngeloadmore && loadmoreenable) {
                                    ngeloadmore = true;
                                    // Asks for the page after the last one loaded; with page 1
                                    // loaded the query ends in &p=2.
                                    new GetContentListMore().execute("https://content-host.example/iiyh-3.1/services/dircontent/list?ch="+prefs.getString("channel_id", "4c902790d5d62") + "&p=" + (pageContent.getPage() + 1));
                                }
                            }
                        }
                    }
                }
            });
        }
        // The first fetch has no page parameter.
        new GetContentList().execute("https://content-host.example/iiyh-3.1/services/dircontent/list?ch="+prefs.getString("channel_id", "4c902790d5d62"));
    }

    /**
     * Reloads the first page. GetContentList throws away the loaded pages, so a refresh drops
     * later pages and paging starts over.
     */
    private void getRefreshContent() {
        new GetContentList().execute("https://content-host.example/iiyh-3.1/services/dircontent/list?ch="+prefs.getString("channel_id", "4c902790d5d62"));
    }

    /**
     * Hands the URL to any app that handles ACTION_VIEW. If none exists, startActivity throws and
     * the caller's catch absorbs it.
     */
    private void openAction(String url) throws Exception {

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        i.setData(u);
        startActivity(i);

    }

    /**
     * Places a call only when CALL_PHONE is already granted and does nothing otherwise. It shows
     * an error dialog if no app handles ACTION_CALL.
     */
    private void call(String number) {
        String validNumber = "tel:" + number;
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(validNumber));
            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        } catch (ActivityNotFoundException activityException) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle("Error");
            builder.setMessage(activityException.getMessage());
            builder.setNeutralButton("Close", null);
            builder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the up arrow enabled in onCreate, closes the screen; other items get the default
        // handling.
        boolean retVal = true;
        if(item.getItemId()==android.R.id.home){
            finish();
        }else{
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Fetches the first page: the network request runs in doInBackground, and the parsing and
     * state update run in onPostExecute on the UI thread.
     */
    private class GetContentList extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // Any fetch failure leaves null, which onPostExecute reports as "Internal Error".
            JSONObject respon = null;
            try {
                respon = JsonHandler.getJson(params[0]);
            } catch (Exception ex) {

            }
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            if (resp != null) {
                try {
                    // New page and row stores replace what was loaded before, so this task also
                    // serves as the refresh.
                    pageContent = new IIYHContent();
                    contents = new ArrayList<>();
                    pageContent.setResponseCode(resp.getInt("responseCode"));
                    pageContent.setResponseMessage(resp.getString("responseMessage"));
                    // A response code of 0 is handled as success; any other code shows the
                    // server's responseMessage as the toast.
                    if (pageContent.getResponseCode() == 0) {
                        pageContent.addPage(resp);
                        contents = pageContent.getContents();
                        // Example: page 1 of 3 leaves loading more on; page 3 of 3 turns it off.
                        loadmoreenable = pageContent.getPage() < pageContent.getTotalPage();
                        // onPostExecute already runs on the UI thread, so runOnUiThread runs the
                        // runnable at once.
                        runOnUiThread(returnRes);
                    } else {
                        errorMessage = pageContent.getResponseMessage();
                        runOnUiThread(dismissProgressError);
                    }

                } catch (Exception ex) {
                    errorMessage = ex.getMessage();
                    runOnUiThread(dismissProgressError);
                }
            } else {
                errorMessage = "Internal Error";
                runOnUiThread(dismissProgressError);
            }

        }

    }

    /**
     * Fetches a later page and adds it to the existing pageContent without resetting it, unlike
     * GetContentList.
     */
    private class GetContentListMore extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject respon = null;
            try {
                respon = JsonHandler.getJson(params[0]);
            } catch (Exception ex) {

            }
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            // Cleared first, whatever the outcome, so a failed request lets the next scroll to the
            // end try again.
            ngeloadmore = false;
            try {
                if (resp != null) {
                    pageContent.setResponseCode(resp.getInt("responseCode"));
                    pageContent.setResponseMessage(resp.getString("responseMessage"));
                    if (pageContent.getResponseCode() == 0) {
                        pageContent.addPage(resp);
                        contents = pageContent.getContents();

                        if (pageContent.getPage() < pageContent.getTotalPage()) {
                            loadmoreenable = true;
                        } else {
                            loadmoreenable = false;
                        }
                        runOnUiThread(returnRes);
                    } else {
                        errorMessage = pageContent.getResponseMessage();
                        runOnUiThread(dismissProgressError);
                    }
                }
            } catch (Exception ex) {
                    errorMessage = ex.getMessage();
                runOnUiThread(dismissProgressError);
            }
        }

    }

    /**
     * Stops the spinner and shows errorMessage as a short toast.
     */
    private Runnable dismissProgressError = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds a new adapter on the first load or when contents now points to another list than the
     * adapter holds; otherwise it keeps the adapter and only redraws it.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
            // The getAdapter check comes first, so the adapter field is never dereferenced before
            // one exists.
            if (mRecyclerView.getAdapter() == null || adapter.contentItemList != contents) {
                adapter = new RecyclerAdapter(MainDirectoryScreen.this, contents);
                mRecyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Binds contents to two row layouts: one for ads and one shared by every other type.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ContentItem> contentItemList;
        private Activity mContext;
        private ImageManager imageManager;

        public RecyclerAdapter(Activity context,
                               List<ContentItem> feedItemList) {
            this.contentItemList = feedItemList;
            this.mContext = context;
            imageManager = new ImageManager(this.mContext, false, false);
        }

        /**
         * View-type codes returned by getItemViewType and switched on when holders are created and
         * bound.
         */
        public final byte NORMAL = 1;
        public final byte ADS = 2;
        /**
         * A type of ads, in any case, maps to ADS; every other type uses the NORMAL row.
         */
        public int getItemViewType(int position) {
            ContentItem cItem = contentItemList.get(position);
            return (cItem.getType().equalsIgnoreCase("ads"))?ADS:NORMAL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            switch (viewType) {
                case NORMAL:
                    View v1 = inflater.inflate(R.layout.item_directory, viewGroup, false);
                    viewHolder = new DirectoryRowHolder(v1);
                    break;
                case ADS:
                    View v2 = inflater.inflate(R.layout.mainlist_ads, viewGroup, false);
                    viewHolder = new AdsListRowHolder(v2);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContentItem cItem = contentItemList.get(position);

            switch (holder.getItemViewType()){
                case NORMAL: {
                    String ureln = cItem.getImageUrl();
                    // A width parameter is appended only to image URLs longer than five characters
                    // after trimming. On a 1080-pixel-wide screen the URL gains &width=1080.
                    if(ureln.trim().length()>5){
                        ureln = ureln+"&width="+getDisplayWidth();
                    }
                    DirectoryRowHolder vholderm = (DirectoryRowHolder) holder;
                    vholderm.thumbnail.setTag(ureln);
                    imageManager.displayImage(ureln, mContext, vholderm.thumbnail, false);
                    vholderm.title.setText(Html.fromHtml(cItem.getTitle()));
                    vholderm.desc.setText(Html.fromHtml(cItem.getShortDesc()));
                    break;
                }
                case ADS:
                {
                    // ads fall back to the main image when no icon is given
                    String urel = cItem.getIconUrl();
                    // Both blank text and the literal text "null" count as no icon.
                    if(urel.trim().length()==0 || urel.equalsIgnoreCase("null") ){
                        urel = cItem.getImageUrl();
                    }
                    if(urel.trim().length()>5){
                        urel = urel+"&width="+getDisplayWidth();
                    }
                    AdsListRowHolder vholder = (AdsListRowHolder) holder;
                    vholder.adsImage.setTag(urel);
                    imageManager.displayImage(urel, mContext, vholder.adsImage, false);
                    vholder.title.setText(Html.fromHtml(cItem.getTitle()));
                    vholder.desc.setText(Html.fromHtml(cItem.getShortDesc()));
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (contentItemList != null ? contentItemList.size() : 0);
        }
    }

    /**
     * Measures the default display's width on the first call and caches it in displayWidth; later
     * calls return the cached value.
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
