/*
 * Checks ConnectDataSource against the content service and against hand-built JSON. The first test
 * covers radius filtering and the request URL built from the stored channel. The second covers
 * parse: it caps the marker count, drops incomplete entries and falls back from the icon to the
 * image URL.
 */
package com.welvoza.iiyh.arview.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvoza.iiyh.arview.ui.IconMarker;
import com.welvoza.iiyh.arview.ui.Marker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectDataSourceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The channel id has to be in the "IIYH" preferences before construction, because the request
     * URL ends with it as ch=.
     */
    private ConnectDataSource source() {
        app.getSharedPreferences("IIYH", 0).edit().putString("channel_id", "YOUR_CHANNEL_ID").commit();
        return new ConnectDataSource(app.getResources(), app);
    }

    /**
     * A complete entry; each test removes or nulls one field from it to check how parse handles
     * that field.
     */
    private static JSONObject entry(int i) throws Exception {
        return new JSONObject().put("id", "" + i).put("title", "t" + i).put("lat", 25.0).put("lng", 121.5)
                .put("shortDesc", "d").put("iconUrl", "icon").put("imageUrl", "img");
    }

    @Test
    public void loadsMarkersWithinRadiusOfStoredChannel() {
        ConnectDataSource source = source();
        // Same centre with two radii: 1.5 km brings back 7 markers and 30 km brings back 11.
        assertEquals(7, source.load(25.0330, 121.5654, 0, 1.5f, "en").size());
        assertEquals(11, source.load(25.0330, 121.5654, 0, 30f, "en").size());
        // The radius in km is sent in metres (1.5 becomes rad=1500), and 25.0330 is printed as
        // 25.033.
        assertEquals("https://arcontent.example/app-3.1/services/content/list?lat=25.033&lng=121.5654&rad=1500&l=0&ch=YOUR_CHANNEL_ID",
                source.createRequestURL(25.0330, 121.5654, 0, 1.5f, "en"));
    }

    @Test
    public void parseCapsSkipsAndFallsBack() throws Exception {
        JSONArray many = new JSONArray();
        for (int i = 0; i < 150; i++) {
            many.put(entry(i));
        }
        // 150 valid entries go in and only the first 100 come out as markers.
        List<Marker> markers = source().parse(new JSONObject().put("list", many));
        assertEquals(100, markers.size());
        assertEquals("icon", ((IconMarker) markers.get(0)).getIconUrl());
        JSONObject noTitle = entry(1), noLng = entry(2);
        noTitle.remove("title");
        noLng.remove("lng");
        // The entry without a title and the one without lng are both skipped. The one whose
        // iconUrl is JSON null is kept and uses its imageUrl as the icon.
        JSONArray list = new JSONArray().put(noTitle).put(noLng).put(entry(3).put("iconUrl", JSONObject.NULL));
        markers = source().parse(new JSONObject().put("list", list));
        assertEquals(1, markers.size());
        assertEquals("img", ((IconMarker) markers.get(0)).getIconUrl());
    }
}
