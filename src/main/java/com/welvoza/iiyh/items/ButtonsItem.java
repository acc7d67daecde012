package com.welvoza.iiyh.items;

/**
 * A button of an AR content item of type "button".
 */
public class ButtonsItem {
    private String title;
    private String actions;
    private String icon;
    private String link;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
