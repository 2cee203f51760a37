/*
 * Opens the settings screen before each test, finds its PreferenceFragment by tag and taps
 * preference rows the way a user would, then checks the toast, the stored state or the started
 * intent. click() returns the next started activity, or null when the tap started none, so tests
 * also use it to show that nothing was launched. Some tests add package manager entries to control
 * which intents resolve, and so which branch the screen takes.
 */
package com.CymeFen.blackwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.CymeFen.blackwallpapers.Quoreactivities.QuoreSetting;
import com.CymeFen.blackwallpapers.Quoreutil.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both fields are rebuilt by openSettings before every test.
     */
    private QuoreSetting settings;
    private PreferenceFragment fragment;

    @Before
    public void openSettings() {
        settings = Robolectric.buildActivity(QuoreSetting.class).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(QuoreSetting.FRAGMENT_TAG_SETTING);
    }

    private Preference preference(String name) {
        // Preference keys share the "Pref.Key." prefix, so tests pass only the last part.
        return fragment.findPreference("Pref.Key." + name);
    }

    /** Taps the preference's row in the settings list. */
    private Intent click(String name) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the row by object identity with the fragment's Preference and clicks it,
            // passing the position as the row id too.
            if (list.getAdapter().getItem(i) == preference(name)) list.performItemClick(null, i, i);
        }
        // Null when the click started nothing, which several tests assert.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void showsAlbumPathAndVersion() {
        assertTrue(preference("Storage").getSummary().toString().endsWith("/Pictures/Black Wallpapers"));
        assertEquals("3.0", preference("Version").getSummary());
    }

    @Test
    public void clearCacheEmptiesItOrSaysThereIsNothing() throws Exception {
        // One byte in a cache file gives the first clear something to remove; the second finds the
        // cache empty and says so.
        File cached = new File(settings.getCacheDir(), "page");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(1);
        }
        click("Cache");
        assertEquals(settings.getString(R.string.message_cache_clear), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        click("Cache");
        assertEquals(settings.getString(R.string.message_cache_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenFeedbackShareAndStore() {
        assertEquals("https://feedback.example", click("Feedback").getDataString());
        // Recommend starts a chooser wrapping an ACTION_SEND whose text ends with the store link.
        Intent share = click("Recommend").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.CymeFen.blackwallpapers"));
        assertEquals("market://details?id=com.CymeFen.blackwallpapers", click("Rate").getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Developer", click("Remove_Ads").getDataString());
    }

    @Test
    public void withoutAStoreAppRateOpensTheWebPageAndRemoveAdsToasts() {
        // With checkActivities on, only intents that resolve start; registering just the web page
        // makes the market link fail, so Rate falls back to the web page.
        shadowOf(settings.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.CymeFen.blackwallpapers"));
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        assertEquals(web.getDataString(), click("Rate").getDataString());
        // Remove_Ads starts nothing and shows a toast instead.
        assertNull(click("Remove_Ads"));
        assertEquals("you_don_t_have_google_play_installed_or_internet_connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSwitchKeepsItsStateAndToasts() {
        PrefHelper prefs = PrefHelper.getInstance(settings);
        // Notifications start on; each tap flips the stored state and toasts the new one.
        assertTrue(prefs.isNotificationOn());
        click("Notification");
        assertFalse(prefs.isNotificationOn());
        assertEquals(settings.getString(R.string.message_notification_off), ShadowToast.getTextOfLatestToast());
        click("Notification");
        assertTrue(prefs.isNotificationOn());
        assertEquals(settings.getString(R.string.message_notification_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageOpensTheAlbumWhereAnAppHandlesIt() {
        // No app handles the folder yet, so Storage starts nothing; once a handler for the album
        // path with type resource/folder is registered, the tap opens that path.
        assertNull(click("Storage"));
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(preference("Storage").getSummary().toString()), "resource/folder");
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new android.content.pm.ActivityInfo();
        files.activityInfo.packageName = "files";
        files.activityInfo.name = "Files";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(folder, files);
        assertEquals(folder.getData(), click("Storage").getData());
    }

    @Test
    public void upAndBackLeave() {
        // Up, sent as the home menu item, finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Recreated (on rotation, say), the screen keeps one settings entry, which back leaves.
        QuoreSetting again = Robolectric.buildActivity(QuoreSetting.class).setup().recreate().get();
        assertEquals(1, again.getFragmentManager().getBackStackEntryCount());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
