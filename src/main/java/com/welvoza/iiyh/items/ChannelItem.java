/*
 * Holds a channel's id, name and description; id and name can be read back, while desc has only a
 * setter.
 */
package com.welvoza.iiyh.items;

/**
 * A channel the settings screen offers.
 */
public class ChannelItem {
    private String id;
    private String name;
    private String desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
