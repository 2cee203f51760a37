package com.CymeFen.blackwallpapers.Quoremodel.entities;

/**
 * One wallpaper preview as the API's JSON gives it, read by Gson.
 */
public class Preview {
    private int id;
    private String url;
    private String tags;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }
}
