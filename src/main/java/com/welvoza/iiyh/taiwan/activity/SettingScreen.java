/*
 * Settings screen that reads and writes the shared "IIYH" preferences: vibration and sound
 * toggles, a scan radius seek bar and a content channel spinner. Each control writes its own key
 * as soon as it changes, and the radius is written when the user releases the bar. The channel
 * list loads in the background, and the spinner is filled only when a successful response arrives,
 * with the stored channel preselected. The app's version name and code are shown as a label.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.items.ChannelItem;
import com.welvoza.iiyh.taiwan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingScreen extends AppCompatActivity {

	private SeekBar radiusControl = null; 

	Spinner selectChannel;
	RelativeLayout button_about, button_term;
	ToggleButton vibrateButton;
	ToggleButton soundButton;
	TextView seekText;
	TextView versionText;

	SharedPreferences prefs;

	boolean isVibrate;
	boolean isSound;
	int scanRadius;
	String channelId;
	String channelTitle;
	/**
	 * Index-aligned with entries, so a spinner position maps straight to its channel. Both stay
	 * null until GetChannelList succeeds, and only then does the spinner get an adapter and fire
	 * selections.
	 */
	ArrayList<ChannelItem> channelList;
	List<String> entries;


	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.setting);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");

		prefs = getSharedPreferences("IIYH", 0);
		// Defaults used when a key is unset: vibration and sound on, radius 5.
		isVibrate = prefs.getBoolean("vibration", true);
		isSound = prefs.getBoolean("sound", true);
		scanRadius = prefs.getInt("radius", 5);
		channelId = prefs.getString("channel_id", "4c902790d5d62");
		channelTitle = prefs.getString("channel_title", "IIYH Mobile");


		radiusControl = (SeekBar) findViewById(R.id.radius_seekbar);
		seekText = (TextView) findViewById(R.id.seek_text);
		versionText = (TextView) findViewById(R.id.version_text);
		vibrateButton = (ToggleButton) findViewById(R.id.vibrate_button);
		soundButton = (ToggleButton) findViewById(R.id.sound_button);
		selectChannel = (Spinner) findViewById(R.id.select_channel);

		vibrateButton.setChecked(isVibrate);
		vibrateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the value is saved before the handler returns.
				prefs.edit().putBoolean("vibration", isChecked).commit();
			}
		});
		soundButton.setChecked(isSound);
		soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("sound", isChecked).commit();
			}
		});
		selectChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ChannelItem ct = channelList.get(position);
				// Fires for the selection made in onPostExecute as well as for user picks. That
				// rewrites the stored channel, or stores the first channel when the saved id is
				// not in the list.
				prefs.edit().putString("channel_id", ct.getId()).putString("channel_title", ct.getName()).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The spinner stays empty until this request completes.
		new GetChannelList().execute("https://content-service.example/iiyh-3.1/services/channel/list");


		// The stored radius is shown as "(value/max)" below.
		radiusControl.setProgress(scanRadius); // stored radius

		String textValue = "(" + String.valueOf(scanRadius) + "/" + radiusControl.getMax() + ")";
		seekText.setText(textValue);

		radiusControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Starts at the stored radius, so a touch released without moving saves the same
			// value.
			int progressChanged = radiusControl.getProgress();

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    progressChanged = progress;

			    String textValue = "(" + String.valueOf(progressChanged) + "/" + radiusControl.getMax() + ")";
				seekText.setText(textValue);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}

			// The radius is saved once, when the touch ends, rather than on every progress step.
			public void onStopTrackingTouch(SeekBar seekBar) {
			    
			    String textValue = "(" + String.valueOf(progressChanged) + "/" + radiusControl.getMax() + ")";
				seekText.setText(textValue);

				SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("radius", progressChanged);
                editor.commit();
			}
		});

  		PackageManager manager = this.getPackageManager();
        try{
		    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		    // Shown as "name (code)"; if the package lookup fails, the label keeps its layout
		    // text.
		    String vers = info.versionName + " ("+info.versionCode+")";
			versionText.setText(vers);
  		}catch(Exception e){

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
	 * Network exceptions become a null response. A null response, a non-zero code or a parse error
	 * leaves the spinner empty without any message.
	 */
	private class GetChannelList extends AsyncTask<String, Void, JSONObject>{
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
					int response = resp.getInt("responseCode");
					if(response==0){
						JSONArray jar = resp.getJSONArray("channels");
						
						channelList = new ArrayList<ChannelItem>(jar.length());
						entries = new ArrayList<String>(jar.length());

						// Defaults to the first channel. When several ids match, the last match
						// wins; for example, a stored id at element 2 of 4 gives index 2.
						int index = 0;

						for(int x=0;x!=jar.length();x++){
							ChannelItem ct = new ChannelItem();

							JSONObject jb = jar.getJSONObject(x);
							ct.setName(jb.getString("name"));
							entries.add(jb.getString("name"));
							ct.setDesc(jb.getString("description"));
							ct.setId(jb.getString("id"));

							if(ct.getId().equalsIgnoreCase(channelId)){
								index = x;
							}

							channelList.add(ct);
						}

						// Entries use the app's spinner_item layout and the platform dropdown row.
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(SettingScreen.this, R.layout.spinner_item, entries);
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				    	
				    	selectChannel.setAdapter(dataAdapter);
						selectChannel.setSelection(index);
					}
				}
			} catch(Exception e){
			}
		}
	}
}
