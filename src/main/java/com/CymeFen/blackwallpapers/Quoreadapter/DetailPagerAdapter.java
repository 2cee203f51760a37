/*
 * Builds one full-screen page per Preview for a ViewPager. Each page's image view reports taps as
 * "click" and long presses as "long" to the listener. The full image is fetched through the shared
 * Volley queue from the pages server under the current type's folder. addItems appends previews
 * and redraws. setOrientationType only affects pages built after it is called, because the URL is
 * composed when a page is instantiated.
 */
package com.CymeFen.blackwallpapers.Quoreadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.CymeFen.blackwallpapers.Quoremodel.entities.Preview;
import com.CymeFen.blackwallpapers.Quoremodel.enums.PREVIEW_TYPE;
import com.CymeFen.blackwallpapers.Quoreutil.OnItemClickListener;
import com.CymeFen.blackwallpapers.Quoreutil.StorageHelper;
import com.CymeFen.blackwallpapers.R;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen pages of the wallpapers. Each loaded image is also saved to the share cache under
 * its file name, where sharing finds it.
 */
public class DetailPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int pageLayout;
    private final OnItemClickListener listener;
    private final List<Object> items = new ArrayList<>();
    /**
     * The lower-cased name of this value becomes the folder segment of each page URL, so the
     * default PIC_V requests from "pic_v".
     */
    private PREVIEW_TYPE type = PREVIEW_TYPE.PIC_V;

    public DetailPagerAdapter(Context context, @LayoutRes int pageLayout, OnItemClickListener listener) {
        this.context = context;
        this.pageLayout = pageLayout;
        this.listener = listener;
    }

    public void addItems(Preview[] previews) {
        // The previews are appended after those already held, never replacing them, and a null
        // array throws NullPointerException from Arrays.asList.
        items.addAll(Arrays.asList(previews));
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setOrientationType(PREVIEW_TYPE type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough to match them.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(pageLayout, container, false);
        final ImageView imageView = page.findViewById(R.id.ivWallpaper);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick("click");
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemClick("long");
                // Returning true consumes the long press, so the tap listener does not also fire
                // and the listener gets only "long".
                return true;
            }
        });
        String url = ((Preview) items.get(position)).getUrl();
        // The file name is the text after the last slash, so an url ending in "/ico_v/sand.png"
        // gives "sand.png". An url without a slash gives lastIndexOf -1 and keeps the whole url.
        final String fileName = url.substring(url.lastIndexOf("/") + 1);
        // With type PIC_V and "sand.png" the request goes to PAGES_URL + "/pic_v/sand.png". The 0,
        // 0 size limits make Volley decode the image at full size, and RGB_565 drops alpha to use
        // two bytes per pixel.
        VolleySingleton.getInstance(context).addToRequestQueue(new ImageRequest(
                String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), fileName),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                        // The bitmap is cached under the same file name the URL ended with, which
                        // is the name sharing looks up.
                        StorageHelper.saveBitmapCache(context, bitmap, fileName);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
        // The pager expects instantiateItem to attach the page itself before returning it as the
        // key.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
