/*
 * Holds the detail of one content item together with the response code and message of the reply
 * that carried it, as plain fields set one at a time. Every String field is null and every number
 * 0 until its setter runs. id, type, title, subTitle, province, city and region have setters only,
 * so they can be set but not read back here.
 */
package com.welvoza.iiyh.items;

/**
 * The detail of one content item with the response code and message it came with.
 */
public class NewContentDetail {
    /**
     * responseCode is 0 until set, so a caller that checks it before the reply is read sees 0, not
     * an error code.
     */
    private int responseCode;
    private String responseMessage;
    private String id;
    private String type;
    private String title;
    private String subTitle;
    /**
     * html_content holds the body as a string; nothing here checks or parses it.
     */
    private String html_content;
    private String imageUrl;
    /**
     * The latitude field is named lat and the longitude field longitude; getLat and getLongitude
     * read them, and both are 0.0 until set.
     */
    private double lat;
    private double longitude;
    private String address;
    private String telp;
    private String fax;
    private String email;
    private String website;
    private String province;
    private String city;
    private String region;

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

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getHtml_content() {
        return html_content;
    }

    public void setHtml_content(String html_content) {
        this.html_content = html_content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTelp() {
        return telp;
    }

    public void setTelp(String telp) {
        this.telp = telp;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
