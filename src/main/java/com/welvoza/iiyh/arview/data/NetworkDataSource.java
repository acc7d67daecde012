package com.welvoza.iiyh.arview.data;

import com.welvoza.iiyh.arview.ui.Marker;
import com.welvoza.iiyh.core.JsonHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A source whose markers come from a server: subclasses build the request for a location and
 * turn the reply into markers.
 */
public abstract class NetworkDataSource extends DataSource {
    private List<Marker> markers = new ArrayList<Marker>();

    public abstract String createRequestURL(double lat, double lon, double alt, float radius, String locale);

    public abstract List<Marker> parse(JSONObject root);

    /**
     * Fetches the markers within radius (km) of the location; they replace the previous ones. A
     * failed request leaves none.
     */
    public List<Marker> load(double lat, double lon, double alt, float radius, String locale) {
        List<Marker> found = parse(JsonHandler.getJson(createRequestURL(lat, lon, alt, radius, locale)));
        markers = found != null ? found : new ArrayList<Marker>();
        return markers;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }
}
