package com.CymeFen.blackwallpapers.Quoremodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A wallpaper saved as favourite, keyed by its API id; time is when it was added.
 */
public class RealmFavourite extends RealmObject {
    @PrimaryKey
    private int id;
    private String url;
    private String tags;
    private long time;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
