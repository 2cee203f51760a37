/*
 * Drives the app's main screen in Robolectric against the wallpaper API answering on
 * WallpaperApiServer.PORT. It checks tab and category loading, paging, native ad placement,
 * connection errors, cancelled loads, the rate dialog, back handling and the taps that start other
 * screens. Each test builds a fresh QuoreMain with start() and then polls with Api.waitFor,
 * because pages arrive off the main thread. first() is the usual way to wait until a reload has
 * replaced the grid. Tests that need other answers call Api.start, Api.stop or Api.serve to change
 * what listens on the port before or during the test.
 */
package com.CymeFen.blackwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.CymeFen.blackwallpapers.Quoreactivities.QuoreFavourites;
import com.CymeFen.blackwallpapers.Quoreactivities.QuoreMain;
import com.CymeFen.blackwallpapers.Quoreactivities.QuorePicture;
import com.CymeFen.blackwallpapers.Quoreactivities.QuoreSetting;
import com.CymeFen.blackwallpapers.Quoreadapter.QuoreGridAdapter;
import com.CymeFen.blackwallpapers.Quoreutil.NDSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import wallpaperapi.WallpaperApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Gives Api.many a directory for each test to write its generated preview files into; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps every test in the server from Api.server(); tests may stop, restart or replace what
     * answers mid-test through the other Api calls.
     */
    @Rule
    public ExternalResource api = Api.server();

    /**
     * setup() runs the activity through create, start and resume, so the first page request is
     * already under way when this returns.
     */
    private static QuoreMain start() {
        return Robolectric.buildActivity(QuoreMain.class).setup().get();
    }

    /**
     * Waits for the first entry to match by file name rather than for a count, because a tab or
     * category switch keeps the old count until the new page lands; returns the entry's tag, which
     * holds the full preview URL.
     */
    private static String first(RecyclerView grid, String file) {
        Api.waitFor(() -> grid.getAdapter().getItemCount() > 0
                && String.valueOf(Api.item(grid, 0).getTag()).endsWith(file));
        return (String) Api.item(grid, 0).getTag();
    }

    /**
     * The app's default preferences, where the tests seed and read the OPEN_APP counter and the
     * NEVER flag.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsRecentPreviewsNewestFirst() {
        // Six is the number of sample previews, and the adapter must hold exactly those with
        // charcoal.png first.
        RecyclerView grid = Api.grid(start(), R.id.recycler_grid, 6);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals("http://localhost:8765/pages/ico_v/charcoal.png", first(grid, "charcoal.png"));
    }

    @Test
    public void tabsLoadRecentPopularAndRandom() throws Exception {
        // Bumping the loads count of id 3 makes forest.png lead the popular tab selected below.
        Api.call("POST", "action=increment&field=loads&id=3");
        QuoreMain main = start();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 6);
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        first(grid, "forest.png");
        tabs.getTabAt(2).select();
        // The random tab's order can't be asserted, so only its count of 6 is checked.
        Api.waitFor(() -> grid.getAdapter().getItemCount() == 6);
        tabs.getTabAt(0).select();
        // Going back to tab 0 must restore the recent order, with charcoal.png first again.
        first(grid, "charcoal.png");
    }

    @Test
    public void arrowOpensSpinnerWhoseEntriesLoadCategories() throws Exception {
        // The loads bump on id 4 is what puts sand.png first once spinner entry 1 is chosen.
        Api.call("POST", "action=increment&field=loads&id=4");
        QuoreMain main = start();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 6);
        main.findViewById(R.id.ivSpinnerArrow).performClick();
        // The arrow must open the spinner's dropdown, seen as the application's latest popup
        // window showing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        NDSpinner spinner = main.findViewById(R.id.spnCategory);
        spinner.setSelection(1);
        first(grid, "sand.png");
        // Entry 0 brings back the unfiltered recent list, whose first file is charcoal.png.
        spinner.setSelection(0);
        first(grid, "charcoal.png");
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilTheServerCount() throws Exception {
        // With 50 previews served and 48 shown at start, the next-page request must add exactly
        // the remaining 2.
        Api.start(Api.many(folder.getRoot(), 50));
        QuoreMain main = start();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 48);
        QuoreGridAdapter adapter = (QuoreGridAdapter) grid.getAdapter();
        // Fetching the view at the last position is how the test reaches the end of the list and
        // sets off the next page.
        Api.item(grid, adapter.getItemCount() - 1);
        // Native ads share the adapter count with previews, so they are subtracted: 48 previews
        // before the append, 50 after.
        Api.waitFor(() -> adapter.getItemCount() - adapter.getVisibleNativeAdCount() == 50);
        Api.item(grid, adapter.getItemCount() - 1);
        // A second trip to the end must end with the loader hidden and nothing added, since 50 is
        // the server's full count.
        Api.waitFor(() -> !main.findViewById(R.id.loader_container).isShown());
        assertEquals(50, adapter.getItemCount() - adapter.getVisibleNativeAdCount());

        // A refresh drops the appended page and starts again from page 1, so the count returns to
        // 48 with the newest file, 50.png, first.
        main.onRefresh();
        Api.waitFor(() -> adapter.getItemCount() - adapter.getVisibleNativeAdCount() == 48);
        assertEquals("http://localhost:8765/pages/ico_v/50.png", first(grid, "50.png"));
    }

    @Test
    public void nativeAdsFillWholeRowsWithoutShiftingTappedPreviews() throws Exception {
        Api.start(Api.many(folder.getRoot(), 30));
        QuoreMain main = start();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 30);
        QuoreGridAdapter adapter = (QuoreGridAdapter) grid.getAdapter();
        // With 30 previews the adapter shows 2 native ads.
        Api.waitFor(() -> adapter.getVisibleNativeAdCount() == 2);
        // Position 12 holds an ad (view type 1) taking 3 spans, while the preview after it takes
        // 1, so an ad fills a row instead of sitting beside previews.
        assertEquals(1, adapter.getItemViewType(12));
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(12));
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(13));
        // Tapping adapter position 13 must send preview index 12, since one ad lies before it (13
        // − 1 = 12); newest-first order from 30 gives file 30 − 12 = 18.png.
        Api.item(grid, 13).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(12, intent.getIntExtra(QuorePicture.CURRENT_POSITION, -1));
        assertEquals("18.png", intent.getStringExtra(QuorePicture.ID));
    }

    @Test
    public void serverDownShowsErrorThatATabOrRetryWithNetworkLeaves() throws Exception {
        // Nothing listens on the port, so the first load fails.
        Api.stop();
        QuoreMain main = start();
        Api.waitFor(() -> main.findViewById(R.id.layout_error_connection).isShown());
        // The failure shows the error layout with a bad_connection toast and hides the swipe
        // refresh layout that holds the grid.
        assertEquals(main.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.swipe_refresh_layout).isShown());
        // Once the server answers again, selecting a tab alone must leave the error layout and
        // show the grid.
        Api.start(Api.SAMPLES);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Api.waitFor(() -> main.findViewById(R.id.recycler_grid).isShown());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, retry must stop at the bad_connection toast and OPEN_APP must
        // still read 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clears the earlier toast so the assertion below can only match one raised by the retry.
        ShadowToast.reset();
        main.findViewById(R.id.error_button_retry).performClick();
        assertEquals(main.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("OPEN_APP", 0));

        // Restoring the network lets retry load again, which the test sees as OPEN_APP reaching 2.
        shadowOf(cm).setActiveNetworkInfo(network);
        main.findViewById(R.id.error_button_retry).performClick();
        Api.waitFor(() -> prefs().getInt("OPEN_APP", 0) == 2);
    }

    @Test
    public void loadsCancelledByAPauseRunAgainOnResumeAndAnEmptyAnswerIsSkipped() throws Exception {
        Api.stop();
        ActivityController<QuoreMain> controller;
        // A socket that never answers keeps the first page pending while the screen pauses.
        try (ServerSocket silent = new ServerSocket(WallpaperApiServer.PORT)) {
            // pause() runs while the first request still waits on the silent socket, cancelling
            // it; the socket is closed afterwards so Api.start can bind the port again.
            controller = Robolectric.buildActivity(QuoreMain.class).setup().pause();
        }
        Api.start(Api.many(folder.getRoot(), 50));
        // Resuming must rerun the cancelled load against the server now answering, filling 48
        // previews.
        QuoreMain main = controller.resume().get();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 48);
        QuoreGridAdapter adapter = (QuoreGridAdapter) grid.getAdapter();

        Api.stop();
        try (ServerSocket silent = new ServerSocket(WallpaperApiServer.PORT)) {
            // With a silent socket again, reaching the end starts a next-page load that hangs with
            // the loader showing until the pause cancels it.
            Api.item(grid, adapter.getItemCount() - 1);
            Api.waitFor(() -> main.findViewById(R.id.loader_container).isShown());
            controller.pause();
        }
        // The replacement server answers 200 with no body (length −1), an empty page.
        Api.serve(exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        controller.resume();
        Api.waitFor(() -> !main.findViewById(R.id.loader_container).isShown());
        // After resume reruns the page load, the empty answer must hide the loader and add
        // nothing, leaving 48 previews.
        assertEquals(48, adapter.getItemCount() - adapter.getVisibleNativeAdCount());
    }

    /**
     * Clicks a button of the latest AlertDialog, then idles the main looper so the work the click
     * posts, such as the preference write or the store intent, has run before the test checks it.
     */
    private static void rate(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogFromTheTenthOpen() {
        // An OPEN_APP count of 10 is enough for start() to show the rate dialog.
        prefs().edit().putInt("OPEN_APP", 10).apply();
        QuoreMain main = start();
        rate(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page for this package and resets OPEN_APP to 0.
        assertEquals("market://details?id=com.CymeFen.blackwallpapers",
                shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(0, prefs().getInt("OPEN_APP", -1));

        prefs().edit().putInt("OPEN_APP", 10).apply();
        start();
        rate(AlertDialog.BUTTON_NEGATIVE);
        // The negative button also resets OPEN_APP to 0.
        assertEquals(0, prefs().getInt("OPEN_APP", -1));

        prefs().edit().putInt("OPEN_APP", 10).apply();
        start();
        rate(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button sets NEVER, after which the next start shows no dialog.
        assertTrue(prefs().getBoolean("NEVER", false));
        // Forgets the last dialog so the null check below can only pass if this start showed none.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backShowsHintThenExits() {
        QuoreMain main = start();
        // The first back press only shows the exit hint; the second, right after, finishes the
        // activity.
        main.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapsOpenPictureFavouritesAndSettings() {
        QuoreMain main = start();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 6);
        // Tapping preview 1 starts QuorePicture with its file, its position and the whole preview
        // list as JSON, starting with the entry whose id is 6.
        Api.item(grid, 1).performClick();
        Intent picture = shadowOf(main).getNextStartedActivity();
        assertEquals(QuorePicture.class.getName(), picture.getComponent().getClassName());
        assertEquals("violet.png", picture.getStringExtra(QuorePicture.ID));
        assertEquals(1, picture.getIntExtra(QuorePicture.CURRENT_POSITION, -1));
        assertTrue(picture.getStringExtra(QuorePicture.PREVIEWS).startsWith("[{\"id\":6,"));
        // The favourites and settings icons each start their own activity.
        main.findViewById(R.id.ivFav).performClick();
        assertEquals(QuoreFavourites.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ivSettings).performClick();
        assertEquals(QuoreSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
