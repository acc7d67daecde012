package com.welvoza.iiyh.arview.ui;

/**
 * A place shown in the AR view: its title and id, where it stands and the colour it is drawn in.
 */
public class Marker {
    protected final String title;
    protected final double latitude;
    protected final double longitude;
    protected final double altitude;
    protected final int color;
    protected final String id;

    public Marker(String title, double latitude, double longitude, double altitude, int color, String id) {
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.color = color;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
