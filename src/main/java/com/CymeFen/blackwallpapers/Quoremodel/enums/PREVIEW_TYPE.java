package com.CymeFen.blackwallpapers.Quoremodel.enums;

/**
 * Image types the API serves. name().toLowerCase() is the type in URLs and the prefix of saved
 * file names.
 */
public enum PREVIEW_TYPE {
    ICO_V, ICO_H, PIC_V, orsrc
}
