package com.welvoza.iiyh.arview.ui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A marker drawn with an icon: the bitmap it starts with, and the url of its own icon.
 */
public class IconMarker extends Marker {
    private final Bitmap icon;
    private final String shortDesc;
    private final String iconUrl;
    private final Context context;

    public IconMarker(String title, double latitude, double longitude, double altitude, int color,
                      Bitmap icon, String id, String shortDesc, String iconUrl, Context context) {
        super(title, latitude, longitude, altitude, color, id);
        this.icon = icon;
        this.shortDesc = shortDesc;
        this.iconUrl = iconUrl;
        this.context = context;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
