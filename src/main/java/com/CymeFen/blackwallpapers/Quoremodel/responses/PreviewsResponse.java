package com.CymeFen.blackwallpapers.Quoremodel.responses;

import com.CymeFen.blackwallpapers.Quoremodel.entities.Preview;

/**
 * The API's answer to action=previews: one page of previews and the total count on the server.
 */
public class PreviewsResponse {
    private int count;
    private Preview[] previews;

    public int getCount() {
        return count;
    }

    public Preview[] getPreviews() {
        return previews;
    }
}
