/*
 * Runs a keyword search against the content list service and shows the results in a paged,
 * pull-to-refresh list. A search intent goes to handleIntent, which stores the keyword and calls
 * getContent. getContent installs a scroll listener and fetches page one through GetContentList;
 * scrolling to the end fetches the next page through GetContentListMore. Both tasks update the
 * shared pageContent, contents and paging flags, then run returnRes to bind the list or
 * dismissProgressError to show the error. A tap routes the item by its type to a detail screen or
 * to an external viewer.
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
import com.welvoza.iiyh.core.UrlUtils;
import com.welvoza.iiyh.items.ContentItem;
import com.welvoza.iiyh.items.IIYHContent;
import com.welvoza.iiyh.taiwan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchResultsScreen extends AppCompatActivity {

	private RecyclerView mRecyclerView;
	LinearLayoutManager mLayoutManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerAdapter adapter;

	SharedPreferences prefs;

	/**
	 * Set just before dismissProgressError runs, because that runnable shows this field as its
	 * toast text.
	 */
	String errorMessage = "";
	/**
	 * Holds the response code and message, the page counters and the items gathered so far;
	 * GetContentList replaces it on every first-page load.
	 */
	IIYHContent pageContent;
	/**
	 * Reassigned from pageContent after each successful response; returnRes compares the adapter's
	 * list with this reference to decide between a new adapter and a refresh.
	 */
	ArrayList<ContentItem> contents = new ArrayList<ContentItem>();

	String keyword = "";
	/**
	 * True while the last loaded page number is below the total page count, so the scroll listener
	 * may request another page.
	 */
	private boolean loadmoreenable = true; 
	/**
	 * Guards against a second next-page request while one is running; it is set before the request
	 * starts and cleared first in GetContentListMore.onPostExecute.
	 */
	private boolean ngeloadmore = false; 
	/**
	 * Cached screen width in pixels; 0 means it has not been measured yet.
	 */
	private int displayWidth = 0;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.directory_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Search");


		// The same preferences file that SettingScreen writes, so the channel_id chosen there
		// selects the channel searched here.
		prefs = getSharedPreferences("IIYH", 0);

		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pull-to-refresh reloads only after a non-blank keyword exists; otherwise
						// the spinner is stopped at once so it does not keep turning.
						if(keyword.trim().length()>0){
							getRefreshContent();
						} else{
							mSwipeRefreshLayout.setRefreshing(false);
						}
					}
				}
		);

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(
				new ItemClickSupport.OnItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						// The position indexes contents, which is the list the adapter shows once
						// returnRes has run.
						clickAction(position);
					}
				}
		);

		handleIntent(getIntent());
	}

	/**
	 * Routes a tapped item by its type, ignoring case. For ads and html, a target URL that is
	 * non-blank and not the text "null" opens in an external viewer; otherwise HTMLDetailScreen
	 * opens with a "top" label. Types that match no branch do nothing.
	 */
	private void clickAction(int position){
		ContentItem contn = contents.get(position);

		if(contn.getType().equalsIgnoreCase("ads")){
			if(contn.getTargetUrl()!=null && contn.getTargetUrl().trim().length()>0 && !contn.getTargetUrl().equalsIgnoreCase("null")){
				try{
					// startActivity throws when no app can handle the URI; the empty catch turns
					// that into a silent no-op.
					openAction(contn.getTargetUrl());
				}catch(Exception e){

				}
			} else{
				Intent SubIntent = new Intent(this, HTMLDetailScreen.class);
				Bundle b = new Bundle();
				b.putString("title", contn.getTitle());
				b.putString("id", contn.getId());
				b.putString("top", "ADS");
				SubIntent.putExtras(b);
				startActivity(SubIntent);
			}
		} else if(contn.getType().equalsIgnoreCase("html")){ 
			if(contn.getTargetUrl()!=null && contn.getTargetUrl().trim().length()>0 && !contn.getTargetUrl().equalsIgnoreCase("null")){ 
				try{
					openAction(contn.getTargetUrl());
				}catch(Exception e){

				}
			} else{
				Intent SubIntent = new Intent(this, HTMLDetailScreen.class);
				Bundle b = new Bundle();
				b.putString("title", contn.getTitle());
				b.putString("id", contn.getId());
				b.putString("top", "HTML");
				SubIntent.putExtras(b);
				startActivity(SubIntent);
			}
		} else if(contn.getType().equalsIgnoreCase("MARKER_INFO")){ 
			Intent SubIntent = new Intent(this, MarkerDetailScreen.class);
			Bundle b = new Bundle();
			b.putString("title", contn.getTitle());
			b.putString("id", contn.getId());

			SubIntent.putExtras(b);
			startActivity(SubIntent);
		} else if(contn.getType().equalsIgnoreCase("news")){ 
			Intent SubIntent = new Intent(this, HTMLDetailScreen.class);
			Bundle b = new Bundle();
			b.putString("title", contn.getTitle());
			b.putString("id", contn.getId());
			b.putString("top", "NEWS");
			SubIntent.putExtras(b);
			startActivity(SubIntent);
		} else if(contn.getType().equalsIgnoreCase("POI")){ 
			Intent SubIntent = new Intent(this, POIDetailScreen.class);
			Bundle b = new Bundle();
			b.putString("title", contn.getTitle());
			b.putString("id", contn.getId());
			b.putString("top", "Details");
			SubIntent.putExtras(b);
			startActivity(SubIntent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new search delivered to this running screen takes the same path as the first one.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Only ACTION_SEARCH intents are handled, and a blank query starts no request.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			keyword = intent.getStringExtra(SearchManager.QUERY);
			if(keyword.trim().length()>0){
				getContent();
			}
		}
	}

	private void getContent(){
		// Posted through the view's message queue rather than called directly. The spinner shows
		// only on an empty list, so a reload over existing results does not cover them.
		mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
     	        // only show refreshing if there are no contents to show
     	        if(contents.size()==0){
     				mSwipeRefreshLayout.setRefreshing(true);
     			}
            }
        });
		// Created only on the first search; a later search keeps this object until GetContentList
		// replaces it on success.
		if(pageContent==null){
			pageContent = new IIYHContent();
			contents = new ArrayList<ContentItem>();
		}

		if(mRecyclerView!=null){
			// Cleared before adding so that repeated searches do not stack listeners, each of
			// which would send its own next-page request.
			mRecyclerView.clearOnScrollListeners();
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView,
						int dx, int dy) {
					if(dy > 0){ // downscroll
						int visibleItemCount = mLayoutManager.getChildCount();
						int totalItemCount = mLayoutManager.getItemCount();
						int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

						// Triggers when the last visible row reaches the end of the list. For
						// example, first visible 15 plus 5 visible gives 20, which is at least a
						// total of 20, so page getPage()+1 is requested.
						if ( (pastVisiblesItems + visibleItemCount) >= totalItemCount) { 
							if(contents!=null && contents.size()>0 && !ngeloadmore){
								if(loadmoreenable){
									ngeloadmore = true;							
									new GetContentListMore().execute("https://content-service.example/iiyh-3.1/services/content/list?ch="+prefs.getString("channel_id", "4c902790d5d62")+"&k="+UrlUtils.encodeURL(keyword)+"&p="+(pageContent.getPage()+1));
								}
							}
						}
					}
				}
			});
		}

		// The first-page request has no page parameter.
		new GetContentList().execute("https://content-service.example/iiyh-3.1/services/content/list?ch="+prefs.getString("channel_id", "4c902790d5d62")+"&k="+UrlUtils.encodeURL(keyword));
	}

	private void getRefreshContent(){
		// Loads only the first page; GetContentList then replaces pageContent and contents, which
		// drops the pages already appended.
		new GetContentList().execute("https://content-service.example/iiyh-3.1/services/content/list?ch="+prefs.getString("channel_id", "4c902790d5d62")+"&k="+UrlUtils.encodeURL(keyword));
	}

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

			// A new adapter is made when none exists or when contents is a different list object,
			// which is always the case after GetContentList. The empty-result toast appears only
			// on this path.
			if(mRecyclerView.getAdapter()==null || adapter.contentItemList!=contents){
				if(contents.size()==0){
					Toast.makeText(getBaseContext(), "Data tidak ditemukan!", Toast.LENGTH_SHORT).show();
				}
				adapter = new RecyclerAdapter(SearchResultsScreen.this, contents);
				mRecyclerView.setAdapter(adapter);
			} else{
				// Reached when contents is still the list the adapter holds, so only a redraw is
				// needed.
				adapter.notifyDataSetChanged();
			}
		}
	};



	/**
	 * Fetches the next result page. Any exception in the request becomes a null response, which
	 * only clears the in-flight flag and shows nothing. A failed page keeps the results already
	 * shown.
	 */
	private class GetContentListMore extends AsyncTask<String, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject respon=null;
			try{
				respon = JsonHandler.getJson(params[0]);
			}catch(Exception e){
			}
			return respon;
		}

		@Override
		protected void onPostExecute(JSONObject resp) {
			// Cleared before parsing so that every outcome, including an exception, lets the next
			// scroll retry.
			ngeloadmore = false;
			try{
				if(resp!=null){
					pageContent.setResponseCode(resp.getInt("responseCode"));
					pageContent.setResponseMessage(resp.getString("responseMessage"));

					if (pageContent.getResponseCode()==0){ // List
						// Hands the response to pageContent, then reads back its contents and page
						// counters.
						pageContent.addPage(resp);


						contents = pageContent.getContents();

						// For example, page 2 of 3 keeps paging on; page 3 of 3 turns it off.
						if(pageContent.getPage()<pageContent.getTotalPage()){
							loadmoreenable = true;
						} else{
							loadmoreenable = false;
						}

						// onPostExecute already runs on the UI thread, so runOnUiThread runs the
						// runnable at once.
						runOnUiThread(returnRes);

					} else{ // error
						errorMessage = pageContent.getResponseMessage();
						runOnUiThread(dismissProgressError);
					}
				}
			} catch(Exception e){
				errorMessage = e.getMessage();
				runOnUiThread(dismissProgressError);
			}
		}
	}



	/**
	 * Loads the first page for the keyword, for a new search and for pull-to-refresh. A null
	 * response is reported as "Internal Error".
	 */
	private class GetContentList extends AsyncTask<String, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject respon=null;
			try{
				respon = JsonHandler.getJson(params[0]);
			}catch(Exception e){
			}
			return respon;
		}

		@Override
		protected void onPostExecute(JSONObject resp) {
			try{
				if(resp!=null){
					// Fresh objects are built before the response code is checked, so even an
					// error response discards the earlier pages held by pageContent. The adapter
					// keeps showing its old list until returnRes runs.
					pageContent = new IIYHContent();
					contents = new ArrayList<ContentItem>();

					pageContent.setResponseCode(resp.getInt("responseCode"));
					pageContent.setResponseMessage(resp.getString("responseMessage"));

					if (pageContent.getResponseCode()==0){ // List
						pageContent.addPage(resp);


						contents = pageContent.getContents();
						loadmoreenable = pageContent.getPage()<pageContent.getTotalPage();

						runOnUiThread(returnRes);

					} else{ // error
						errorMessage = pageContent.getResponseMessage();
						runOnUiThread(dismissProgressError);
					}
				} else{
					errorMessage = "Internal Error";
					runOnUiThread(dismissProgressError);
				}
			} catch(Exception e){
				errorMessage = e.getMessage();
				runOnUiThread(dismissProgressError);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// This is called when the Home (Back) button is pressed
			// in the Action Bar.
			finish();

			return true;
		}

		// Otherwise, do nothing and use the core event handling
		// from the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows two row layouts: items whose type is "ads" (ignoring case) use the ADS layout, and all
	 * others use NORMAL.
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
	        ContentItem cItem = contentItemList.get(position);
	        return cItem.getType().equalsIgnoreCase("ads")?ADS:NORMAL;
	    }

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
	        // Stays null only for an unknown view type, and getItemViewType returns only NORMAL or
	        // ADS.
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

			switch (holder.getItemViewType()) {
				case NORMAL:
					final DirectoryRowHolder vholderm = (DirectoryRowHolder) holder; 


					String ureln = cItem.getImageUrl();

					// URLs longer than 5 characters after trimming get the screen width appended
					// with '&', which expects a query string already present. For example, a width
					// of 1080 adds "&width=1080". Shorter strings pass through unchanged.
					if(ureln.trim().length()>5){
						StringBuilder urlnrelb = new StringBuilder();
						urlnrelb.append(ureln);
						urlnrelb.append("&width=");
						urlnrelb.append(getDisplayWidth());

						ureln = urlnrelb.toString();
					}

					vholderm.thumbnail.setTag(ureln);
					imageManager.displayImage(ureln, mContext, vholderm.thumbnail, false);


					vholderm.title.setText(Html.fromHtml(cItem.getTitle()));

					vholderm.desc.setText(Html.fromHtml(cItem.getShortDesc()));
				break;
				
				case ADS:
					final AdsListRowHolder vholder = (AdsListRowHolder) holder;


					String urel = cItem.getIconUrl();

					// fall back to the main image when there is no icon
					if(urel.trim().length()==0 || urel.equalsIgnoreCase("null")){
						urel = cItem.getImageUrl();
					}

					// The same width rule as normal rows, applied after the fallback so the chosen
					// image URL gets it.
					if(urel.trim().length()>5){
						StringBuilder urlrelb = new StringBuilder();
						urlrelb.append(urel);
						urlrelb.append("&width=");
						urlrelb.append(getDisplayWidth());

						urel = urlrelb.toString();
					}
					

					vholder.adsImage.setTag(urel);
					imageManager.displayImage(urel, mContext, vholder.adsImage, false);

					vholder.title.setText(Html.fromHtml(cItem.getTitle()));

					vholder.desc.setText(Html.fromHtml(cItem.getShortDesc()));
				break;
			}
	    }

		@Override
	    public int getItemCount() {
	        return (contentItemList != null ? contentItemList.size() : 0);
	    }
	}

	/**
	 * Measures the default display once and caches its width; later calls return the cached value.
	 */
	private int getDisplayWidth(){
		if(displayWidth>0){
			return displayWidth;
		} else{
			Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
	        displayWidth = size.x;

			return displayWidth;
		}
	}

	
	/**
	 * Exceptions from startActivity propagate to clickAction, which ignores them.
	 */
	private void openAction(String url) throws Exception{
		Intent i = new Intent(Intent.ACTION_VIEW);
	    Uri u = Uri.parse(url);
	    i.setData(u);
		startActivity(i);
	}
}
