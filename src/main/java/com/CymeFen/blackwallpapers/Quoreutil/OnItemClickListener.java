package com.CymeFen.blackwallpapers.Quoreutil;

/**
 * Receives the event of a page: "click" for a tap, "long" for a long press.
 */
public interface OnItemClickListener {
    void onItemClick(String event);
}
