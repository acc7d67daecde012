/*
 * Holds one AR content item in plain fields set one at a time; each field stays null until its
 * setter runs. Only id, title, description, type, images and titles can be read back here; the
 * other fields have setters only.
 */
package com.welvoza.iiyh.items;

import java.util.ArrayList;

/**
 * One AR content item as the Unity scene hands it to Helper.openAr; which fields are set depends
 * on its type.
 */
public class ARContent {
    private String id;
    private String title;
    private String subtitle;
    private String description;
    private String type;
    private String icon;
    private String file;
    private String thumbnail;
    private String image;
    private String target;
    /**
     * The setters for images, targeturls, titles and buttons keep the list passed in, not a copy,
     * so later changes by the caller show through getImages and getTitles.
     */
    private ArrayList<String> images;
    /**
     * Nothing here ties the lengths of images, targeturls and titles together; code that pairs
     * them by index must check each size.
     */
    private ArrayList<String> targeturls;
    private ArrayList<String> titles;
    /**
     * Holds ButtonsItem entries, whose four fields can likewise only be set.
     */
    private ArrayList<ButtonsItem> buttons;
    private String asset_file;
    private String html_link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public void setTargeturls(ArrayList<String> targeturls) {
        this.targeturls = targeturls;
    }

    public ArrayList<String> getTitles() {
        return titles;
    }

    public void setTitles(ArrayList<String> titles) {
        this.titles = titles;
    }

    public void setButtons(ArrayList<ButtonsItem> buttons) {
        this.buttons = buttons;
    }

    public void setAsset_file(String asset_file) {
        this.asset_file = asset_file;
    }

    public void setHtml_link(String html_link) {
        this.html_link = html_link;
    }
}
