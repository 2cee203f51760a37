/*
 * Runs Robolectric tests of the favourites screen against the sample API server. One test checks
 * the empty state and the Up button. The other marks two wallpapers as favourites on the picture
 * screen and checks the grid order. It then opens a favourite full screen, removes it there, and
 * checks that the grid follows on return.
 */
package com.CymeFen.blackwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.CymeFen.blackwallpapers.Quoreactivities.QuoreFavourites;
import com.CymeFen.blackwallpapers.Quoreactivities.QuorePicture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * The rule starts the server with the sample wallpapers before each test and stops it
     * afterwards.
     */
    @Rule
    public ExternalResource api = Api.server();

    @Test
    public void withoutFavouritesShowsMessageAndIconAndUpGoesBack() {
        QuoreFavourites favourites = Robolectric.buildActivity(QuoreFavourites.class).setup().get();
        assertEquals(favourites.getString(R.string.message_favourites_empty),
                ((TextView) favourites.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.ivFav).getVisibility());
        // android.R.id.home is the Up button, which is expected to finish the screen.
        shadowOf(favourites).clickMenuItem(android.R.id.home);
        assertTrue(favourites.isFinishing());
    }

    @Test
    public void favouritesNewestFirstOpenFullScreenAndFollowRemoval() {
        // Marks the current page as a favourite, switches to page 3, idles a second so the page
        // change settles, then marks that page too.
        QuorePicture picture = PictureScreenTest.open(2);
        picture.findViewById(R.id.favourite_button).performClick();
        ((ViewPager) picture.findViewById(R.id.view_pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picture.findViewById(R.id.favourite_button).performClick();

        ActivityController<QuoreFavourites> controller = Robolectric.buildActivity(QuoreFavourites.class).setup();
        RecyclerView grid = Api.grid(controller.get(), R.id.recycler_view, 2);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Each cell's tag is the url set when it was bound, so the tags give the order of the
        // rows: the favourite added last comes first.
        assertEquals("http://localhost:8765/pages/ico_v/forest.png", Api.item(grid, 0).getTag());
        assertEquals("http://localhost:8765/pages/ico_v/sand.png", Api.item(grid, 1).getTag());

        // Pausing before the tap and resuming after the picture screen closes mirrors the user
        // leaving the favourites and coming back.
        controller.pause();
        Api.item(grid, 0).performClick();
        // The picture screen is built from the intent the tap started, so it gets the same JSON
        // and position.
        QuorePicture favourite = Robolectric.buildActivity(QuorePicture.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // The pager opens at the tapped position, 0.
        assertEquals(0, ((ViewPager) favourite.findViewById(R.id.view_pager)).getCurrentItem());
        favourite.findViewById(R.id.favourite_button).performClick();
        favourite.findViewById(R.id.close_button).performClick();
        controller.resume();
        // After the favourite is removed, the grid must shrink to one row and that row must be the
        // remaining favourite.
        Api.waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        assertEquals("http://localhost:8765/pages/ico_v/sand.png", Api.item(grid, 0).getTag());
    }
}
