/*
 * Holds one list row as plain fields. IIYHContent.addPage fills every field from one entry of a
 * reply's list, so each key must be present there or the row is not added.
 */
package com.welvoza.iiyh.items;

/**
 * One row of a content list; "type" decides how a tap is routed.
 */
public class ContentItem {
    private String id;
    private String type;
    private String title;
    private String shortDesc;
    private String iconUrl;
    private String imageUrl;
    /**
     * distance and sponsored have setters only, so nothing here reads them back; they stay 0.0 and
     * false until set.
     */
    private double distance;
    private boolean sponsored;
    private String targetUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
