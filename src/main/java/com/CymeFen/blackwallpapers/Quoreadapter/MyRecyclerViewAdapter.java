/*
 * Shows favourites from a live RealmResults as a grid of fixed-size image cells, each loading its
 * url through the shared Volley queue scaled to the cell. A tap serialises all favourites to JSON
 * and starts QuorePicture with the tapped url and position. When autoUpdate is set, a Realm change
 * listener redraws the whole grid on each change. Without it, size and rows are still read from
 * the live results, but no redraw is triggered.
 */
package com.CymeFen.blackwallpapers.Quoreadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.CymeFen.blackwallpapers.Quoreactivities.QuorePicture;
import com.CymeFen.blackwallpapers.Quoremodel.RealmFavourite;
import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.CymeFen.blackwallpapers.R;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The favourites grid. With autoUpdate it follows changes to the favourites; a tap opens them
 * full screen at that position.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Gson GSON = new Gson();

    private final Context context;
    /**
     * Nothing is copied out of the results; both count and binding read them directly each time.
     */
    private final RealmResults<RealmFavourite> favourites;
    private final int itemWidth;
    private final int itemHeight;

    public MyRecyclerViewAdapter(Context context, RealmResults<RealmFavourite> favourites, boolean autoUpdate,
                                 int itemWidth, int itemHeight) {
        this.context = context;
        this.favourites = favourites;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        // The listener calls notifyDataSetChanged for any change, so the whole grid is rebound
        // rather than the changed rows alone.
        if (autoUpdate) {
            favourites.addChangeListener(new RealmChangeListener<RealmResults<RealmFavourite>>() {
                @Override
                public void onChange(RealmResults<RealmFavourite> results) {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return favourites.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        // The same half_side_padding on every side insets the image inside its fixed itemWidth x
        // itemHeight cell.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.half_side_padding);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created around
        // the view.
        return new RecyclerView.ViewHolder(imageView) { };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final String url = favourites.get(position).getUrl();
        final ImageView imageView = (ImageView) holder.itemView;
        // A recycled cell would otherwise keep the previous favourite's picture until the new
        // bitmap arrives.
        imageView.setImageDrawable(null);
        // The tag records which url the cell is bound to now, so the response below can tell
        // whether the cell was rebound meanwhile.
        imageView.setTag(url);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourites hold the fields of a preview, so their unmanaged copies pass as
                // the previews' JSON.
                Realm realm = Realm.getDefaultInstance();
                // The position is read at tap time, so it stays correct after rows shift.
                // copyFromRealm gives detached objects Gson can read, and the Realm instance
                // opened for it is closed right after.
                QuorePicture.start(context, url, GSON.toJson(realm.copyFromRealm(favourites)), holder.getAdapterPosition());
                realm.close();
            }
        });
        // Passing the cell size as the maximum makes Volley decode a downscaled bitmap instead of
        // the full image.
        VolleySingleton.getInstance(context).addToRequestQueue(new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // A response for a url the cell no longer shows is dropped.
                        if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                }, itemWidth, itemHeight, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
    }
}
