/*
 * Drives the main grid, mixing wallpaper previews with native ad rows. previews and ads are the
 * source lists. Every change to them goes through placeItems, which rebuilds items so that after
 * each 12th preview the next loaded ad follows, if there is one. Preview cells are fixed-size
 * image views loaded through the shared Volley queue, and ad rows are text views showing the ad
 * headline. A tap casts the context to ItemClickListener, so the hosting context must implement it
 * or the cast throws ClassCastException.
 */
package com.CymeFen.blackwallpapers.Quoreadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.CymeFen.blackwallpapers.Quoremodel.entities.Preview;
import com.CymeFen.blackwallpapers.R;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's grid: previews of previewWidth x previewHeight, with a full-width native ad
 * row after every AD_INTERVAL previews once ads have arrived.
 */
public class QuoreGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PREVIEW = 0;
    private static final int TYPE_AD = 1;
    /**
     * Previews per ad slot: the first ad follows preview 12, the second follows preview 24, and so
     * on.
     */
    private static final int AD_INTERVAL = 12;
    private static final Gson GSON = new Gson();

    /**
     * Implemented by the context the adapter was built with, because taps are dispatched by
     * casting that context.
     */
    public interface ItemClickListener {
        /**
         * @param position index of the tapped preview among the previews, ad rows not counted
         * @param url      the preview's url
         * @param name     the previews as a JSON array
         */
        void onItemClick(int position, String url, String name);
    }

    private final Context context;
    private final int previewWidth;
    private final int previewHeight;
    private final List<Preview> previews = new ArrayList<>();
    /**
     * Ads are kept in arrival order; ad k goes after preview 12 * (k + 1).
     */
    private final List<NativeAd> ads = new ArrayList<>();
    /**
     * Previews and the ads placed between them, in grid order.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Kept for callers only; nothing inside the adapter reads it.
     */
    private int serverPreviewCount;

    public QuoreGridAdapter(Context context, int previewWidth, int previewHeight) {
        this.context = context;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public void addItems(Preview[] newPreviews) {
        // Previews are appended as given, with duplicates kept, and the whole grid is then
        // rebuilt.
        for (Preview preview : newPreviews) previews.add(preview);
        placeItems();
    }

    /**
     * Empties the grid; loaded ads are kept for the previews that come next.
     */
    public void clearItems() {
        // Because ads survive, previews added afterwards get the same ads back after their 12th,
        // 24th and later previews.
        previews.clear();
        placeItems();
    }

    public void addNativeAppInstallAd(NativeAd nativeAd) {
        ads.add(nativeAd);
        placeItems();
    }

    /**
     * True while the previews leave room for another ad row.
     */
    public boolean shouldLoadMoreAds() {
        // Integer division counts the ad slots, for example 30 previews give 30 / 12 = 2 slots, so
        // this stays true while fewer than 2 ads are loaded.
        return ads.size() < previews.size() / AD_INTERVAL;
    }

    public int getVisibleNativeAdCount() {
        // Counts only the ads actually placed, for example 30 previews with 3 loaded ads give 32
        // items, so 2 ads are visible.
        return items.size() - previews.size();
    }

    public void setServerPreviewCount(int serverPreviewCount) {
        this.serverPreviewCount = serverPreviewCount;
    }

    public int getServerPreviewCount() {
        return serverPreviewCount;
    }

    private void placeItems() {
        items.clear();
        for (int i = 0; i < previews.size(); i++) {
            items.add(previews.get(i));
            // Trace: i = 11 gives 12 / 12 - 1 = 0, the first ad after the 12th preview, and i = 23
            // gives ad 1. For other i the value is computed, but the modulo test below rejects it.
            int ad = (i + 1) / AD_INTERVAL - 1;
            if ((i + 1) % AD_INTERVAL == 0 && ad < ads.size()) items.add(ads.get(ad));
        }
        // Positions shift whenever an ad is inserted, so the whole grid is redrawn rather than a
        // range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a Preview is treated as an ad row.
        return items.get(position) instanceof Preview ? TYPE_PREVIEW : TYPE_AD;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_PREVIEW) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new RecyclerView.LayoutParams(previewWidth, previewHeight));
            int padding = context.getResources().getDimensionPixelSize(R.dimen.half_side_padding);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = imageView;
        } else {
            TextView textView = new TextView(context);
            // The ad row takes the full width it is given and its height follows the headline
            // text.
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            view = textView;
        }
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // An ad row only gets its headline; no image load or click handling is set up for it.
        if (item instanceof NativeAd) {
            ((TextView) holder.itemView).setText(((NativeAd) item).getAdHeadline());
            return;
        }
        final Preview preview = (Preview) item;
        final ImageView imageView = (ImageView) holder.itemView;
        // Clears the old bitmap of a recycled cell and tags the cell with the url it now shows,
        // which the response checks.
        imageView.setImageDrawable(null);
        imageView.setTag(preview.getUrl());
        // indexOf runs at tap time and Preview does not override equals, so it finds this exact
        // object and yields its index among previews, ad rows not counted. The JSON holds every
        // preview loaded so far.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ItemClickListener) context).onItemClick(previews.indexOf(preview), preview.getUrl(),
                        GSON.toJson(previews));
            }
        });
        // The preview size is passed as the decode limit, so Volley scales the bitmap down to the
        // cell.
        VolleySingleton.getInstance(context).addToRequestQueue(new ImageRequest(preview.getUrl(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // The view may have been rebound to another preview meanwhile.
                        if (preview.getUrl().equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                }, previewWidth, previewHeight, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
    }
}
