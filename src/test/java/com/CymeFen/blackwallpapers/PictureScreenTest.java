/*
 * Drives the picture screen, opened through a tap on the main grid so it gets the same intent a
 * user's tap produces. It checks paging, the banner, downloads, permission requests, set-as,
 * sharing, favourites and the info dialog. Before each test, storage is mounted and FileProvider's
 * cached roots are cleared, so saved files land in this test's album folder. Downloads and set-as
 * write into the album, share reads a copy in the external cache's sharing folder, and favourites
 * go to the default Realm. Work that finishes off the main thread is awaited with Api.waitFor.
 */
package com.CymeFen.blackwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.CymeFen.blackwallpapers.Quoreactivities.QuoreMain;
import com.CymeFen.blackwallpapers.Quoreactivities.QuorePicture;
import com.CymeFen.blackwallpapers.Quoremodel.RealmFavourite;
import com.CymeFen.blackwallpapers.Quoreutil.PrefHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class PictureScreenTest {
    /**
     * The permission that saving to the album needs; tests either grant it or leave it missing.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The Black Wallpapers folder inside the public Pictures directory, where downloads and set-as
     * images are saved.
     */
    private final File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Black Wallpapers");

    /**
     * Runs each test against the server from Api.server().
     */
    @Rule
    public ExternalResource api = Api.server();

    /**
     * Runs before each test, so every screen opens with mounted storage rooted at the parent of
     * the Pictures folder.
     */
    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, Pictures lies in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(album.getParentFile().getParentFile().toPath());
        // FileProvider keeps the roots it first saw, but each test gets new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so access is forced and get(null) reads the static map.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the picture screen as a tap on the main grid's preview at position does (2 is sand.png). */
    static QuorePicture open(int position) {
        QuoreMain main = Robolectric.buildActivity(QuoreMain.class).setup().get();
        // Waits for the six sample previews before tapping, so the position maps to a loaded
        // preview.
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 6);
        Api.item(grid, position).performClick();
        // The intent the tap started goes straight to the new QuorePicture, so it carries the ID,
        // position and preview list the grid sent.
        return Robolectric.buildActivity(QuorePicture.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Grants write permission on the application, which the activity's permission checks then see.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    /**
     * Set-as starts its chooser only after saving the image, so this polls until an activity start
     * is queued and then takes it.
     */
    private static Intent started(QuorePicture picture) {
        Api.waitFor(() -> shadowOf(picture).peekNextStartedActivity() != null);
        return shadowOf(picture).getNextStartedActivity();
    }

    /**
     * Fetches a one-item first page with these parameters, which the test reads to see the
     * downloaded file rise to the top; checked exceptions become AssertionError so it can run
     * inside a waitFor lambda.
     */
    private static String popularFirst() {
        try {
            return Api.call("GET", "action=previews&page=1&limit=1&type=ico_v&category=12");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pagerOpensAtTappedPreviewSwipesHidesShowsAndCloses() {
        // Position 2 must open the pager at page 2.
        QuorePicture picture = open(2);
        ViewPager pager = picture.findViewById(R.id.view_pager);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertEquals(3, pager.getCurrentItem());
        // Pager children exist only after layout, so the test waits before touching one.
        Api.waitFor(() -> pager.getChildCount() > 0);
        View download = picture.findViewById(R.id.download_button);
        ((ViewGroup) pager).getChildAt(0).performLongClick();
        assertEquals(View.INVISIBLE, download.getVisibility());
        assertEquals(View.INVISIBLE, picture.findViewById(R.id.relTop).getVisibility());
        ((ViewGroup) pager).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, download.getVisibility());
        picture.findViewById(R.id.close_button).performClick();
        assertTrue(picture.isFinishing());
    }

    @Test
    public void bannerSitsOnThePictureScreenOnly() {
        // The main screen's frame_layout must stay empty while the picture screen's holds an
        // AdView as its first child.
        QuoreMain main = Robolectric.buildActivity(QuoreMain.class).setup().get();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.frame_layout)).getChildCount());
        assertTrue(((ViewGroup) open(2).findViewById(R.id.frame_layout)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void downloadSavesOriginalOffersOpenCountsAndReusesTheFile() {
        grant();
        PrefHelper prefs = PrefHelper.getInstance(RuntimeEnvironment.getApplication());
        // Five counted downloads before the screen opens set up the interstitial case described
        // below.
        for (int i = 0; i < 5; i++) prefs.incrementDownloadCount();
        QuorePicture picture = open(2);
        picture.findViewById(R.id.download_button).performClick();
        // Saved originals are named orsrc plus the file name, and must match the sample's byte
        // length.
        File saved = new File(album, "orsrcsand.png");
        // The interstitial's closing resets the count before this download is counted.
        Api.waitFor(() -> prefs.getDownloadCount() == 1);
        assertEquals(new File(Api.SAMPLES, "sand.png").length(), saved.length());
        // The server counts the download, which the test sees as sand.png leading the popular
        // query.
        Api.waitFor(() -> popularFirst().contains("sand.png"));

        // The snackbar's action opens the saved file through the app's FileProvider, with the
        // space in the folder name escaped as %20.
        picture.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent open = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.CymeFen.blackwallpapers.fileprovider/pictures/Black%20Wallpapers/orsrcsand.png",
                open.getDataString());

        // Stamping the file and downloading again must leave the stamp at 1000, so the existing
        // file is reused instead of written again; the count falling from 2 back to 1 marks the
        // end of the second download.
        saved.setLastModified(1000);
        prefs.incrementDownloadCount();
        picture.findViewById(R.id.download_button).performClick();
        Api.waitFor(() -> prefs.getDownloadCount() == 1);
        assertEquals(1000, saved.lastModified());
    }

    @Test
    public void downloadCutShortLeavesNoFileInTheAlbum() throws Exception {
        grant();
        QuorePicture picture = open(2);
        // The replacement server promises 1000 bytes but sends 10 and closes, so the download ends
        // early.
        Api.serve(exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        picture.findViewById(R.id.download_button).performClick();
        // The cut must be reported with the download_canceled toast and leave no partial file
        // behind.
        Api.waitFor(() -> picture.getString(R.string.download_canceled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(album, "orsrcsand.png").exists());
    }

    @Test
    public void downloadWithoutPermissionExplainsOrAsksAndRunsOnGrant() {
        QuorePicture picture = open(2);
        // Without the permission, download asks for it with request code 1001.
        picture.findViewById(R.id.download_button).performClick();
        assertEquals(1001, shadowOf(picture).getLastRequestedPermission().requestCode);

        // When a rationale is due, set-as first shows an explaining dialog, whose positive button
        // asks with request code 1000.
        shadowOf(picture.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        picture.findViewById(R.id.set_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Api.waitFor(() -> shadowOf(picture).getLastRequestedPermission().requestCode == 1000);

        grant();
        // Delivering a granted result for 1001 must run the download that asked for it, which the
        // saved file shows.
        picture.onRequestPermissionsResult(1001, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Api.waitFor(() -> new File(album, "orsrcsand.png").exists());
    }

    @Test
    public void setAsOnASmallScreenAttachesThePortraitImage() {
        grant();
        QuorePicture picture = open(2);
        // On the default screen, set-as saves the portrait variant named pic_v plus the file name
        // and offers it through a chooser wrapping ACTION_ATTACH_DATA.
        picture.findViewById(R.id.set_button).performClick();
        Intent chooser = started(picture);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(attach.getDataString().endsWith("/pic_vsand.png"));
        assertTrue(new File(album, "pic_vsand.png").exists());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    public void setAsOnAScreenOver720x1280AttachesTheOriginal() {
        grant();
        QuorePicture picture = open(2);
        picture.findViewById(R.id.set_button).performClick();
        Intent attach = started(picture).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(attach.getDataString().endsWith("/orsrcsand.png"));
    }

    @Test
    public void shareSendsTheLoadedImage() {
        QuorePicture picture = open(2);
        // The screen copies the loaded image into the sharing folder of the external cache; share
        // waits until that copy has content.
        File cached = new File(new File(picture.getExternalCacheDir(), "sharing"), "sand.png");
        Api.waitFor(() -> cached.length() > 0);
        picture.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is sent as a FileProvider content URI under the sharing root.
        assertEquals("content://com.CymeFen.blackwallpapers.fileprovider/sharing/sand.png", stream.toString());
    }

    /**
     * Reads which drawable resource sits on top of the favourite button; index 1 of
     * getCompoundDrawables is the top drawable.
     */
    private static int icon(QuorePicture picture) {
        return shadowOf(((Button) picture.findViewById(R.id.favourite_button)).getCompoundDrawables()[1])
                .getCreatedFromResId();
    }

    @Test
    public void favouriteTogglesWithIconAndToast() {
        QuorePicture picture = open(2);
        assertEquals(R.drawable.ic_favorite_border_32dp, icon(picture));
        // Turning the favourite on must toast success, fill the icon and store one RealmFavourite
        // with id 4.
        picture.findViewById(R.id.favourite_button).performClick();
        assertEquals(picture.getString(R.string.message_favourite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_32dp, icon(picture));
        assertEquals(1, Realm.getDefaultInstance().where(RealmFavourite.class).equalTo("id", 4).count());
        // A new screen built from the same intent must read the favourite back and show the filled
        // icon.
        assertEquals(R.drawable.ic_favorite_32dp, icon(Robolectric.buildActivity(QuorePicture.class,
                picture.getIntent()).setup().get()));

        // A second tap removes the favourite, restores the outline icon and leaves no favourites
        // stored.
        picture.findViewById(R.id.favourite_button).performClick();
        assertEquals(picture.getString(R.string.message_favourite_removal), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_border_32dp, icon(picture));
        assertEquals(0, Realm.getDefaultInstance().where(RealmFavourite.class).count());
    }

    @Test
    public void infoShowsFileSizeAndWidthByHeight() {
        QuorePicture picture = open(2);
        // The dialog appears only once the image's size is known, so the test waits for it; it
        // shows width x height in pixels, 160 x 90 here, and the size in bytes.
        picture.findViewById(R.id.info_button).performClick();
        Api.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("160 x 90 px", ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());
        assertEquals(new File(Api.SAMPLES, "sand.png").length() + " B",
                ((TextView) info.findViewById(R.id.tvSize)).getText().toString());
        // The progress bar must be gone once the dialog is up.
        assertFalse(picture.findViewById(R.id.llProgressBar).isShown());
    }
}
