package com.welvoza.iiyh.items;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a content list: the response code and message, the paging figures and the items
 * collected so far. addPage appends, so loading the next page extends the same list.
 */
public class IIYHContent {
    private int responseCode;
    private String responseMessage;
    private int page;
    private int totalPage;
    private int limit;
    private int total;
    private ArrayList<ContentItem> contents = new ArrayList<ContentItem>();

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    /**
     * Takes the paging figures of a successful reply and appends the items of its "list". A
     * missing key throws, and what was read before it stays.
     */
    public void addPage(JSONObject resp) throws JSONException {
        totalPage = resp.getInt("totalPage");
        page = resp.getInt("page");
        limit = resp.getInt("limit");
        total = resp.getInt("total");
        JSONArray list = resp.getJSONArray("list");
        for (int x = 0; x < list.length(); x++) {
            JSONObject ob = list.getJSONObject(x);
            ContentItem item = new ContentItem();
            item.setId(ob.getString("id"));
            item.setType(ob.getString("type"));
            item.setTitle(ob.getString("title"));
            item.setShortDesc(ob.getString("shortDesc"));
            item.setIconUrl(ob.getString("iconUrl"));
            item.setImageUrl(ob.getString("imageUrl"));
            item.setDistance(ob.getDouble("distance"));
            item.setSponsored(ob.getBoolean("sponsored"));
            item.setTargetUrl(ob.getString("targetUrl"));
            contents.add(item);
        }
    }

    public ArrayList<ContentItem> getContents() {
        return contents;
    }
}
