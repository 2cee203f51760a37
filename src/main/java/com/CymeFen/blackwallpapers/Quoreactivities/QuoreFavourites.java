/*
 * Shows the favourite wallpapers stored in Realm as a grid, newest first. onCreate opens a Realm
 * instance that setUpRecyclerView queries, and onDestroy closes it. The preview card sizes are
 * computed from the screen width and orientation first, because the adapter takes them when it is
 * built. When no favourites exist, an empty-list message and icon are shown instead.
 */
package com.CymeFen.blackwallpapers.Quoreactivities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.CymeFen.blackwallpapers.Quoreadapter.MyRecyclerViewAdapter;
import com.CymeFen.blackwallpapers.Quoremodel.RealmFavourite;
import com.CymeFen.blackwallpapers.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class QuoreFavourites extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView messageView;

    private int previewHeight;
    private int previewWidth;

    private int orientation;
    private Toolbar toolbar;

    /**
     * Opened in onCreate and closed in onDestroy, so it stays open for as long as the adapter
     * holds the query results.
     */
    private Realm realm;
    private ImageView ivFav;

    public static void start(Context context) {
        context.startActivity(new Intent(context, QuoreFavourites.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quore_favourites);
        realm = Realm.getDefaultInstance();
        recyclerView = findViewById(R.id.recycler_view);
        messageView = findViewById(R.id.message);
        ivFav = findViewById(R.id.ivFav);

        orientation = getResources().getConfiguration().orientation;
        // Must run before setUpRecyclerView, because the adapter reads previewWidth and
        // previewHeight when it is constructed; otherwise both would still be 0.
        initPreviewSizes(orientation);
        setUpRecyclerView();

        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            //to display home button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_favourites);
            // to set icon on the action bar
            getSupportActionBar().setIcon(R.drawable.ic_favorite_24dp);
        }

        // to fill the screen by ignoring the other features
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    private void setUpRecyclerView() {
        // Sorted on the "time" field in descending order, so the most recent favourite comes
        // first.
        RealmResults<RealmFavourite> favourites =
                realm.where(RealmFavourite.class)
                        .sort("time", Sort.DESCENDING)
                        .findAll();

        MyRecyclerViewAdapter adapter = new MyRecyclerViewAdapter(this, favourites, true, previewWidth, previewHeight);
        // The column count comes from the same resource that initPreviewSizes divides by, so the
        // grid cells match the computed preview widths.
        GridLayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.columns_count));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);  // MyRecyclerViewAdapter is used here.
        recyclerView.setHasFixedSize(true); // to improve performance

        // show an empty list message if there are no favourites
        if (realm.where(RealmFavourite.class).count() == 0) {
            messageView.setText(R.string.message_favourites_empty);
            ivFav.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calculates the sizes for the card previews.
     *
     * @param orientation either PORTRAIT or LANDSCAPE
     */
    private void initPreviewSizes(int orientation) {
        // Example with a 1080 px screen, 2 columns, side padding 16 and half padding 8:
        // widthForImages = 1080 - 32 - 16 = 1032 and imageWidth = 516. In portrait, imageHeight =
        // 516*16/9 = 917, giving an item of 532 by 933. Integer division truncates at each step.
        Resources resources = getResources();
        int columnsCount = resources.getInteger(R.integer.columns_count);

        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding),
                itemsPadding = sidePadding * 2,
                halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);

        int screenWidthPx = resources.getDisplayMetrics().widthPixels,
                widthForImages = screenWidthPx - itemsPadding - (columnsCount * halfSidePadding),
                imageWidth = widthForImages / columnsCount,
                imageHeight;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses a 16:9 width-to-height ratio and portrait uses 9:16. Multiplying
            // before dividing keeps the truncation to a single step.
            imageHeight = imageWidth * 9 / 16;
        } else {
            imageHeight = imageWidth * 16 / 9;
        }

        // Each item adds half the padding on both sides of the image.
        int itemWidth = imageWidth + halfSidePadding * 2,
                itemHeight = imageHeight + halfSidePadding * 2;

        this.previewWidth = itemWidth;
        this.previewHeight = itemHeight;
    }
}
