/*
 * Builds a content-list request URL around a position and turns the JSON response into IconMarker
 * objects for the AR view. The constructor keeps the context, opens the "IIYH" preferences for the
 * channel id and decodes the launcher icon into a static bitmap shared by all markers. parse reads
 * at most 100 entries of the "list" array and drops any entry that fails to convert.
 */
package com.welvoza.iiyh.arview.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welvoza.iiyh.arview.ui.IconMarker;
import com.welvoza.iiyh.arview.ui.Marker;
import com.welvoza.iiyh.taiwan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectDataSource extends NetworkDataSource {

    private static final String BASE_URL = "https://arcontent.example/app-3.1/services/content/list";
    private static Bitmap icon = null;
    SharedPreferences prefs;

    Context context;


    /**
     * A null Resources throws before the preferences are read. A null context would fail at
     * getSharedPreferences.
     */
    public ConnectDataSource(Resources res, Context cxt) {
        context = cxt;
        if (res == null) {
            throw new NullPointerException();
        }
        prefs =  context.getSharedPreferences("IIYH", context.MODE_PRIVATE);
        createIcon(res);
    }

    /**
     * Each call replaces the static icon, so every instance and every marker created afterwards
     * uses the latest decoded bitmap.
     */
    protected void createIcon(Resources res) {
        if (res == null) {
            throw new NullPointerException();
        }

        icon = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
    }



    @Override
    public String createRequestURL(double lat, double lon, double alt,float radius, String locale) {
        // The radius is multiplied by 1000 and truncated, so 1.5f becomes rad=1500. The l
        // parameter is fixed at 0, and ch comes from the same channel_id preference as
        // Helper.getChannel.
        return BASE_URL + "?lat=" + lat + "&lng=" + lon + "&rad=" + (int)(radius * 1000) + "&l=0&ch="+prefs.getString("channel_id", "4c902790d5d62");
    }

    @Override
    public List<Marker> parse(JSONObject root) {
        if (root == null) {
            return null;
        }
        List<Marker> markers = new ArrayList<>();
        JSONArray dataArray = null;


        try {
            if (root.has("list")) {
                    dataArray = root.getJSONArray("list");
                    // Caps the result at the first 100 entries, however long the list is.
                    int top = Math.min(100, dataArray.length());
                    for (int i = 0; i < top; i++) {
                        JSONObject jo = dataArray.getJSONObject(i);
                        Marker ma = processJSONObject(jo);
                        if (ma != null) {
                            markers.add(ma);
                        }
                    }
            }
        } catch (JSONException e) {
            // A non-object entry throws and ends the loop, but markers parsed before it are still
            // returned.
            e.printStackTrace();
        }
        return markers;
    }


    private Marker processJSONObject(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        Marker ma = null;
        // Only title, lat and lng are checked here. A missing id, shortDesc or iconUrl still
        // throws, is caught, and the entry is returned as null and dropped.
        if (jo.has("title") && jo.has("lat") && jo.has("lng")) {
            try {

                String icon_url = jo.getString("iconUrl");
                // A JSON null comes back from getString as the text "null", so the text check
                // sends such entries to imageUrl instead.
                if(icon_url==null || icon_url.equalsIgnoreCase("null")){
                    icon_url = jo.getString("imageUrl");
                }


                // Altitude is fixed at 0 and the color at white.
                ma = new IconMarker(
                        jo.getString("title"),
                        jo.getDouble("lat"),
                        jo.getDouble("lng"),
                        0,
                        Color.WHITE,
                        icon,jo.getString("id"),jo.getString("shortDesc"),icon_url,context);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ma;
    }
}
