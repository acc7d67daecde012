package com.welvoza.iiyh.items;

import java.util.ArrayList;

/**
 * One page of a content list: the response code and message, the paging figures and the items
 * collected so far. addContent appends, so loading the next page extends the same list.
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

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void addContent(ContentItem item) {
        contents.add(item);
    }

    public ArrayList<ContentItem> getContents() {
        return contents;
    }
}
