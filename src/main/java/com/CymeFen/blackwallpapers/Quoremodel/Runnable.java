package com.CymeFen.blackwallpapers.Quoremodel;

/**
 * Receives the progress message of a running copy.
 */
public interface Runnable {
    void run(String message);
}
