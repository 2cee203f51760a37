package com.CymeFen.blackwallpapers;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.CymeFen.blackwallpapers.Quoreactivities.QuoreMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void startApi() throws Exception {
        Api.start(Api.SAMPLES);
    }

    @After
    public void stopApi() {
        Api.stop();
    }

    @Test
    public void startShowsRecentPreviews() {
        QuoreMain main = Robolectric.buildActivity(QuoreMain.class).setup().get();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 6);
        assertEquals(6, grid.getAdapter().getItemCount());
    }
}
