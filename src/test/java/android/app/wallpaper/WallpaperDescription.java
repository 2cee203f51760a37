package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which android-all 35
 * lacks; without it WallpaperManager.getInstance fails on SDK 35. Nothing uses it.
 */
public final class WallpaperDescription {
}
