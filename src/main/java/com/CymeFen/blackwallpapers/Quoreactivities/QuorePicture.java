/*
 * Shows a swipeable pager of wallpaper previews and lets the user download, set as wallpaper,
 * share, favourite or inspect the one on screen. The preview list arrives as a JSON array in the
 * launching intent and is handed to the pager adapter. Downloads stream over OkHttp in an
 * AsyncTask into a shared album, named by preview type plus file name, and a file already there is
 * reused instead of fetched again. The info action reads the full image only to learn its byte
 * size, then asks the wallpaper API for dimensions over Volley and shows them in a dialog. One
 * Realm instance, opened in onCreate and closed in onDestroy, backs the favourite toggle and the
 * heart icon.
 */
package com.CymeFen.blackwallpapers.Quoreactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeFen.blackwallpapers.Quoreadapter.DetailPagerAdapter;
import com.CymeFen.blackwallpapers.Quoremodel.RealmFavourite;
import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.CymeFen.blackwallpapers.Quoremodel.entities.Preview;
import com.CymeFen.blackwallpapers.Quoremodel.enums.PREVIEW_TYPE;
import com.CymeFen.blackwallpapers.Quoreutil.OnItemClickListener;
import com.CymeFen.blackwallpapers.Quoreutil.PermissionManager;
import com.CymeFen.blackwallpapers.Quoreutil.QuoreUtils;
import com.CymeFen.blackwallpapers.Quoreutil.StorageHelper;
import com.CymeFen.blackwallpapers.Quoreutil.filters.OrRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.TagRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.listeners.ErrorListener;
import com.CymeFen.blackwallpapers.R;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity behind the detail screen; it is also its own Volley error listener for the info
 * request. Pager items that are not Preview objects count as native ads, and every button action
 * is skipped on those pages. State shared across callbacks includes savedFile, imagesize,
 * isVisibleButton and the filters list.
 */
public class QuorePicture extends QuoreAd implements View.OnClickListener, Response.ErrorListener {
    /**
     * Intent extra keys: start writes all three, and initViewPager reads PREVIEWS and
     * CURRENT_POSITION.
     */
    public static final String PREVIEWS            = "previews";
    public static final String ID                  = "id";
    public static final String CURRENT_POSITION    = "current_position";
    /**
     * Screen size in pixels, captured once from getScreenPoint while the pager is set up.
     */
    private             int availableHeight;
    private             int availableWidth;
    /**
     * Shared by the download path: downloadWithAsync shows it, AsyncDownloader.onProgressUpdate
     * fills it, and successDownload or the set-as-wallpaper branch dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Human-readable byte size of the image being inspected, cleared by onInfo and written by
     * AsyncDownloaderForInfo.
     */
    String imagesize;
    private static final String                        TAG                                  = "QuorePicture";
    /**
     * Also used as the prefix for per-file request tags, so a file "123.jpg" gets the tag
     * "download123.jpg".
     */
    private static final String                        DOWNLOAD                             = "download";
    private static final String                        WALLPAPER                            = "wallpaper";
    private static final String                        IMAGE_JPEG                           = "image/jpeg";
    private static final String                        IMAGE_PNG                            = "image/png";
    private static final TagRequestFilter              DOWNLOAD_FILTER                      =
                                                                                                    new TagRequestFilter(DOWNLOAD);
    private static final TagRequestFilter              WALLPAPER_FILTER                     = new TagRequestFilter(WALLPAPER);
    /**
     * Preview type chosen from the screen orientation for the adapter; onSet and onDownload use
     * their own local type instead.
     */
    private              PREVIEW_TYPE                  type;
    /**
     * Gains one tag filter for each download or info call; onPause cancels every queued Volley
     * request that matches any of them.
     */
    private              ArrayList<RequestQueue.RequestFilter> filters                      = new ArrayList<>();
    private              DetailPagerAdapter            adapter;
    private              WallpaperManager              wm;
    View downloadButton;
    View closeButton;
    View setButton;
    View           shareButton;
    View           infoButton;
    private Button favouriteButton;
    /**
     * Opened in onCreate and closed in onDestroy, so Realm lookups are only valid between those
     * two calls.
     */
    private Realm              realm;
    private AlertDialog        dialog;
    /**
     * Replaced on each favourite lookup, so it only ever holds the most recent query.
     */
    private RealmQuery<RealmFavourite>  query;
    private ViewPager          viewPager;
    /**
     * One bounce animation shared by all buttons, replayed on each tap.
     */
    Animation myAnim;
    MyBounceInterpolator interpolator;
    FrameLayout frameLayout;
    RelativeLayout relTopBar;
    RelativeLayout relativeLayout;
    /**
     * Spinner shown while the info size read and API request are running; hidden on success or
     * error.
     */
    LinearLayout progressBar;
    private       ErrorListener            errorListener;
    /**
     * Preview at the starting index, used to set the heart icon before any scroll has happened.
     */
    private       Preview                  firstItem;

    /**
     * The ID extra is the last path segment of imageUrl, so ".../full/123.jpg" gives "123.jpg";
     * with no slash, lastIndexOf returns -1 and the whole string is kept. previewGson must be a
     * JSON array of Preview, and currentPosition must be a valid index into it.
     */
    public static void start(@NonNull final Context context, @NonNull final String imageUrl,
                             @NonNull final String previewGson, final int currentPosition) {
        Intent intent = new Intent(context, QuorePicture.class);
        intent.putExtra(ID, imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
        intent.putExtra(PREVIEWS, previewGson);
        intent.putExtra(CURRENT_POSITION, currentPosition);
        context.startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * On KitKat and later, FLAG_LAYOUT_NO_LIMITS lets the window draw under the system bars; on
     * older devices the window is left unchanged.
     */
    private void hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * requestWindowFeature only takes effect before the window content is set, so the title bar is
     * removed in this hook rather than later in onCreate.
     */
    @Override
    void doBeforeOnCreate() {
        super.doBeforeOnCreate();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Views are looked up only after super.onCreate. initButtons must run before initViewPager,
     * because pager setup calls checkFirstItem, which draws on favouriteButton.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideStatusBar();

        progressBar = findViewById(R.id.llProgressBar);
        frameLayout = findViewById(R.id.frame_layout);

        errorListener = new ErrorListener(this, TAG);
        realm = Realm.getDefaultInstance();
        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Use custom BounceInterpolator
        interpolator = new MyBounceInterpolator(0.1, 20);
        myAnim.setInterpolator(interpolator);
        // Non-cancelable, so the user cannot dismiss it while a download is running. The
        // horizontal style shows byte progress from AsyncDownloader.
        progressDialog = new ProgressDialog(QuorePicture.this, R.style.DownloadDialogStyle);
        progressDialog.setMessage("Downloading in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        wm = WallpaperManager.getInstance(QuorePicture.this);
        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);
        initButtons();
        initViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * All six buttons share this activity as their listener; onClick tells them apart by view id.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.favourite_button);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);

        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);


    }

    /**
     * The adapter reports gestures as the strings "long" or "click". A long press hides all
     * controls, the banner frame and the top bar and switches to fullscreen, but only while they
     * are visible. A tap restores them, but only while they are hidden. Any other combination is
     * ignored, so a long press on a hidden screen does nothing.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        adapter = new DetailPagerAdapter(this, R.layout.quore_wallpaper, new OnItemClickListener() {
            @Override
            public void onItemClick(String s1) {

                if (isVisibleButton && TextUtils.equals(s1, "long")) {

                    downloadButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    setButton.setVisibility(View.INVISIBLE);
                    favouriteButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    infoButton.setVisibility(View.INVISIBLE);
                    frameLayout.setVisibility(View.INVISIBLE);
                    relTopBar.setVisibility(View.INVISIBLE);
                    isVisibleButton = false;
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else if (!isVisibleButton && TextUtils.equals(s1, "click")) {

                    downloadButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    setButton.setVisibility(View.VISIBLE);
                    favouriteButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    infoButton.setVisibility(View.VISIBLE);
                    frameLayout.setVisibility(View.VISIBLE);
                    relTopBar.setVisibility(View.VISIBLE);
                    isVisibleButton = true;
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                }
            }

        });



        // Portrait uses PIC_V and landscape uses ICO_H; the choice is fixed for this activity
        // instance.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            type = PREVIEW_TYPE.PIC_V;
        } else {
            type = PREVIEW_TYPE.ICO_H;
        }

        adapter.setOrientationType(type);

        // Both extras are required: getExtras() is dereferenced directly, and previews[position]
        // throws if the index lies outside the decoded array.
        Gson gson = new Gson();
        final Preview[] previews =
            gson.fromJson(getIntent().getExtras().getString(PREVIEWS), new TypeToken<Preview[]>() {}.getType());
        int position = getIntent().getIntExtra(CURRENT_POSITION, 0);
        firstItem = previews[position];
        adapter.addItems(previews);

        availableHeight = getScreenPoint(this).y;
        availableWidth = getScreenPoint(this).x;

        // The scroll-state listener only refreshes the icon after a scroll settles, so the icon
        // for the starting item is set here from firstItem instead.
        viewPager.setAdapter(adapter);
        checkFirstItem();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) { // do nothing
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

                // Any scroll state change sets the flag from the top bar, which is hidden and shown
                // with the buttons.
                isVisibleButton = relTopBar.getVisibility() == View.VISIBLE;
                // The icon is re-checked only at SCROLL_STATE_IDLE, once the new page has settled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    checkIfInFavourites();


                }
            }
        });
        // Moves to the same index that firstItem was taken from, so the early icon matches the
        // page shown.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    /**
     * Sets the top compound drawable to the filled heart when the starting item is stored in
     * Realm, and to the outline heart otherwise.
     */
    private void checkFirstItem() {
        if (isFavourited(firstItem.getId())) {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable
                .ic_favorite_32dp), null, null);
        } else {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable
                .ic_favorite_border_32dp), null, null);
        }
    }

    /**
     * Skipped on ad pages, because currentItem() casts the page item to Preview and would throw a
     * ClassCastException there.
     */
    private void checkIfInFavourites() {
        if (!isNativeAd()) {
            if (isFavourited(currentItem().getId())) {
                favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable
                    .ic_favorite_32dp), null, null);
            } else {
                favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable
                    .ic_favorite_border_32dp), null, null);
            }
        }
    }

    private boolean isFavourited(int id) {
        return getRealmFavourite(id) != null;
    }

    /**
     * findFirst returns null when no favourite has this id, and isFavourited relies on that.
     */
    private RealmFavourite getRealmFavourite(int id) {
        query = realm.where(RealmFavourite.class);
        query.equalTo("id", id);
        return query.findFirst();
    }

    /**
     * Display.getSize fills the Point in pixels. Devices without that method throw
     * NoSuchMethodError, and then the older getWidth and getHeight are used.
     */
    public static Point getScreenPoint(Context context) {

        WindowManager wm = (WindowManager) context
            .getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Picks the PNG or JPEG MIME type from the compress format and offers the file through a
     * chooser with ACTION_ATTACH_DATA, using a FileProvider content URI. Any open permission
     * dialog is dismissed first.
     */
    private void startIntent(@NonNull final File file, @NonNull final Bitmap.CompressFormat compressFormat) {
        hidePopup();
        String mimeType = compressFormat == Bitmap.CompressFormat.PNG ? IMAGE_PNG : IMAGE_JPEG;
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.CymeFen.blackwallpapers.fileprovider", file), mimeType);
        intent.putExtra("mimeType", mimeType);
        startActivity(Intent.createChooser(intent, getString(R.string.set_image_as)));
    }

    /**
     * The name checked is the lowercase type name plus the file name, so orsrc and "123.jpg" give
     * "orsrc123.jpg". File equality compares paths, so any file with that name counts, whatever
     * its contents. The album directory must exist, since listFiles returns null otherwise.
     */
    private boolean albumContainsImage(@NonNull final PREVIEW_TYPE type, @NonNull final String fileName) {
        File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
        return Arrays.asList(album.listFiles()).contains(new File(album, String.format("%s%s", type.name().toLowerCase(), fileName)));
    }

    /**
     * Dismisses the progress dialog first, on both outcomes. On success it registers the file with
     * the media scanner, shows a Snackbar with an OPEN action, may show an interstitial, and bumps
     * the download count of the page shown at that moment. On failure it shows a cancel toast.
     */
    private void successDownload(boolean success, @Nullable final String savedPicture) {
        progressDialog.dismiss();
        if (success) {
            if (savedPicture != null) {
                performScan(savedPicture);
            }

            if (StorageHelper.isExternalStorageWritable()) {
                String id = ((Preview) adapter.getItem(viewPager.getCurrentItem())).getUrl();
                id = id.substring(id.lastIndexOf("/") + 1);
                String path = StorageHelper.getAlbum(this,
                    getResources().getString(R.string.directory_name)).getAbsolutePath();
                Snackbar snackbar = Snackbar
                    .make(relativeLayout , R.string.downloaded, Snackbar.LENGTH_SHORT)
                    .setAction("OPEN", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Creating intent instance
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // savedFile is read when OPEN is tapped, not when the Snackbar is
                            // built, so a later download changes which file opens.
                            Uri photoURI = FileProvider.getUriForFile(QuorePicture.this, "com.CymeFen.blackwallpapers.fileprovider", savedFile);
                            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION |  Intent .FLAG_GRANT_WRITE_URI_PERMISSION );
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String mimeType = myMime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString())) ? myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString())) : "*/*";
                            intent.setDataAndType(photoURI, mimeType);
                            startActivity(intent);
                        }
                    });
                snackbar.setActionTextColor(getResources().getColor(R.color.selected_color));
                View sbView = snackbar.getView();
                TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)sbView.getLayoutParams();
                // Lifts the Snackbar 125 pixels off the bottom edge; left, top and right margins
                // are 0.
                params.setMargins(0, 0, 0, 125);
                snackbar.getView().setLayoutParams(params);
                sbView.setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                snackbar.show();
            }
            if (shouldShowInterstitialAd()) {
                showInterstitialAd();

            }
            // The id comes from the current page when the download finishes, which may differ from
            // the page where it started if the user swiped.
            incrementDownloadCount(((Preview) adapter.getItem(viewPager.getCurrentItem())).getId());
        } else {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
        }
        hidePopup();
    }

    /**
     * Makes the saved file visible to gallery apps; the completion callback does nothing.
     */
    private void performScan(@NonNull final String file) {
        MediaScannerConnection.scanFile(this,
            new String[]{file},
            new String[]{IMAGE_PNG, IMAGE_JPEG},
            new MyOnScanCompletedListener());
    }

    /**
     * Clears the reference after dismissing, so a later call does nothing until
     * showPermissionExplanation sets a new dialog.
     */
    private void hidePopup() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        // All collected tag filters are combined into one OrRequestFilter and passed to a single
        // Volley cancelAll before the activity pauses.
        VolleySingleton.getInstance(this).cancelAll(new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[0])));
        super.onPause();
    }

    /**
     * Returns silently when external storage is not writable. With write permission, it reuses a
     * stored copy or downloads one with forCrop true, whose completion opens the wallpaper
     * chooser. Without permission, it requests it with code 1000, after an explanation dialog if
     * the system asks for one. The grant is then handled in onRequestPermissionsResult.
     */
    public void onSet(@NonNull final String fileName) {
        if (!StorageHelper.isExternalStorageWritable()) {
            return;
        }
        if (PermissionManager.writePermissionAllowed(this)) {
            int widthPixels = QuoreUtils.getScreenMetric(this).widthPixels;
            int heightPixels = QuoreUtils.getScreenMetric(this).heightPixels;

            Log.i(TAG, "onSet: " + widthPixels + "-" + heightPixels);
            // Both must strictly exceed 720x1280 to get orsrc: 1080x1920 gives orsrc, while exactly
            // 720x1280 or a landscape 1920x1080 gives PIC_V.
            final PREVIEW_TYPE type = widthPixels > 720 && heightPixels > 1280 ? PREVIEW_TYPE.orsrc : PREVIEW_TYPE.PIC_V;
            Bitmap.CompressFormat format = fileName.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            // The type prefix in the cached name keeps orsrc and PIC_V copies of the same image
            // apart.
            if (albumContainsImage(type, fileName)) {
                File savedPicture = new File(StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name))
                    , String.format("%s%s", type.name().toLowerCase(), fileName));
                Log.i(TAG, "onSet: " + savedPicture.getAbsolutePath());
                setAsWallpaper(savedPicture);
            } else {
                downloadWithAsync(fileName, true, type);
            }
        } else if (PermissionManager.shouldShowExplanation(this)) {
            showPermissionExplanation(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    PermissionManager.requestWriteStoragePermission(QuorePicture.this, 1000);
                }
            });
        } else {
            PermissionManager.requestWriteStoragePermission(this, 1000);
        }
    }

    /**
     * The banner lives in frame_layout, which the long-press handler hides along with the buttons.
     */
    @Override
    protected int getBannerViewGroupId() {
        return R.id.frame_layout;
    }

    @Override
    protected int getContentView() {
        return R.layout.quore_picture;
    }

    /**
     * Clears imagesize so the dialog never shows the size of a previously inspected image. The
     * full-size orsrc file is always used.
     */
    public void onInfo(@NonNull final String fileName) {
        progressBar.setVisibility(View.VISIBLE);
        imagesize = null;
        downloadWithAsyncForInfo(fileName, false, PREVIEW_TYPE.orsrc);
    }

    /**
     * Builds the URL as PAGES_URL/type/fileName, so orsrc and "123.jpg" give PAGES_URL +
     * "/orsrc/123.jpg". The local name uses the same prefix scheme as downloads.
     */
    private void downloadWithAsyncForInfo(@NonNull final String fileName, final boolean forCrop, @NonNull final PREVIEW_TYPE type) {
        new AsyncDownloaderForInfo(QuorePicture.this,
            String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), fileName),
            String.format("%s%s", type.name().toLowerCase(), fileName), forCrop).execute();
        filters.add(new TagRequestFilter(DOWNLOAD + fileName));
    }

    /**
     * Asks the API for the current item by numeric id. Marking the cache entry fully expired
     * forces Volley to fetch a fresh response instead of serving the cached one. Success goes to
     * listener, and failure goes to this activity's onErrorResponse.
     */
    void requestInfo(){
        String url = VolleySingleton.WALLPAPERS_API_URL+"?action=info&id="+currentItem().getId();

        StringRequest request = new StringRequest(Request.Method.GET,url , listener, this);
        VolleySingleton.getInstance(QuorePicture.this).getCache().invalidate(request.getCacheKey(), true);
        VolleySingleton.getInstance(QuorePicture.this).addToRequestQueue(request);

    }
    /**
     * Follows the same flow as onSet, but always uses orsrc and permission code 1001. When the
     * file is already in the album, it sets savedFile and reports success at once, so the
     * Snackbar, interstitial check and count increment still happen without a network fetch.
     */
    public void onDownload(@NonNull final String fileName) {
        Log.e("Id", fileName);
        if (!StorageHelper.isExternalStorageWritable()) {
            return;
        }
        if (PermissionManager.writePermissionAllowed(this)) {
            final PREVIEW_TYPE type = PREVIEW_TYPE.orsrc;
            if (albumContainsImage(type, fileName)) {
                File savedPicture = new File(StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name))
                    , String.format("%s%s", type.name().toLowerCase(), fileName));
                savedFile = savedPicture;
                successDownload(true, savedPicture.getAbsolutePath());
            } else {
                downloadWithAsync(fileName, false, type);
            }
        } else if (PermissionManager.shouldShowExplanation(this)) {
            showPermissionExplanation(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    PermissionManager.requestWriteStoragePermission(QuorePicture.this, 1001);
                }
            });
        } else {
            PermissionManager.requestWriteStoragePermission(this, 1001);
        }
    }
    /**
     * Most recent file found or downloaded; the Snackbar OPEN action reads it at tap time.
     */
    File savedFile ;
    /**
     * Shows the progress dialog before the task starts, so AsyncDownloader progress has somewhere
     * to go. The local name matches the one albumContainsImage looks for, so the next request for
     * this file finds it.
     */
    private void downloadWithAsync(@NonNull final String fileName,
                                   final boolean forCrop, @NonNull final PREVIEW_TYPE type) {
        final String local = String.format("%s%s", type.name().toLowerCase(), fileName);
        progressDialog.show();
        new AsyncDownloader(QuorePicture.this,
            String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), fileName),
            local, forCrop).execute();
        filters.add(new TagRequestFilter(DOWNLOAD + fileName));
    }

    public void onClose() {
        onBackPressed();
    }

    /**
     * Shares the cached image stored under the last URL segment of the current item. If that cache
     * file is empty or absent, its length is 0 and nothing happens.
     */
    public void onShare() {
        File file = StorageHelper.getCacheImage(this, currentItem().getUrl().substring(currentItem().getUrl().lastIndexOf('/') + 1));
        if (file.length() > 0) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.CymeFen.blackwallpapers.fileprovider", file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/jpeg");
            startActivity(shareIntent);
        }
    }

    /**
     * Toggles the favourite inside one Realm transaction: it deletes the stored entry if present,
     * or creates one otherwise. The caller passes the item id as position, and it becomes the new
     * object's string primary key. The heart icon is refreshed after the commit.
     */
    public void onFavourite(int position, @NonNull String url, @NonNull String tags) {
        realm.beginTransaction();
        if (isFavourited(currentItem().getId())) {
            getRealmFavourite(currentItem().getId()).deleteFromRealm();
            Toast.makeText(this, R.string.message_favourite_removal, Toast.LENGTH_SHORT).show();
        } else {
            RealmFavourite realmFavourite = realm.createObject(RealmFavourite.class, String.valueOf(position));
            realmFavourite.setUrl(url);
            realmFavourite.setTags(tags);
            realmFavourite.setTime(System.currentTimeMillis());
            Toast.makeText(this, R.string.message_favourite_success, Toast.LENGTH_SHORT).show();
        }
        realm.commitTransaction();
        checkIfInFavourites();
    }

    /**
     * The OK button runs the given listener, which requests the permission. The dialog is
     * cancelable, and cancelling requests nothing. The result is kept in dialog so hidePopup can
     * dismiss it.
     */
    private void showPermissionExplanation(final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", onClickListener);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_permission, null));
        dialog = builder.show();
    }

    /**
     * Checks only the first grant result. Code 1000 re-runs onSet and 1001 re-runs onDownload,
     * both for the page shown when the result arrives. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions, @NonNull final int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1000:
                    onSet(currentId());
                    break;
                case 1001:
                    onDownload(currentId());
                    break;
            }
        }
    }

    /**
     * Every action is skipped on ad pages, because currentItem() would fail its Preview cast
     * there, but the bounce animation still plays. Cancelling myAnim before startAnimation
     * restarts it from the start when it is already running.
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.close_button:
                if (!isNativeAd()) {
                    onClose();
                }
                break;
            case R.id.download_button:
                myAnim.cancel();
                downloadButton.startAnimation(myAnim);
                if (!isNativeAd()) {
                    onDownload(currentId());
                }
                break;
            case R.id.set_button:
                myAnim.cancel();
                setButton.startAnimation(myAnim);
                if (!isNativeAd()) {
                    onSet(currentId());
                }
                break;
            case R.id.share_button:
                shareButton.startAnimation(myAnim);
                if (!isNativeAd()) {
                    onShare();
                }
                break;
            case R.id.favourite_button:
                myAnim.cancel();
                favouriteButton.startAnimation(myAnim);
                if (!isNativeAd()) {
                    onFavourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags());
                }
                break;
            case R.id.info_button:
                infoButton.startAnimation(myAnim);
                if (!isNativeAd()) {
                    onInfo(currentId());
                    Log.e("URL", VolleySingleton.WALLPAPERS_API_URL+"?action=info&id="+currentItem().getId());
                }
                break;
        }
    }

    /**
     * Handles both network failures of the info request and parse failures forwarded by listener.
     * In each case it hides the spinner and shows the bad-connection toast.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("VOLLEY ERROR: %s", error));
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            error.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", error.getMessage()));
            if (error.networkResponse == null) {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();

    }
   /**
    * Parses the info response and opens the dialog; any exception, including a missing key or a
    * non-array body, is turned into a ParseError and passed to onErrorResponse.
    */
   private Response.Listener<String> listener = new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {

        try {

            Log.i(TAG, "response was: " + response);
            // Expects a JSON array. Element 0 supplies firstCategory and firstCategoryId, element 1
            // supplies secondCategory and secondCategoryId, and width and height are overwritten on
            // every pass, so the last element wins. An empty array leaves all of them "" or 0.
            JSONArray jsonArray = new JSONArray(response);

            String firstCategory = "";
            String secondCategory = "";
            String width = "";
            String height = "";

            int secondCategoryId = 0;
            int firstCategoryId = 0;
            for (int index = 0; index < jsonArray.length(); index++) {

                JSONObject jsonObject = jsonArray.getJSONObject(index);

                if (index == 0) {
                    firstCategory = jsonObject.getString("category");
                    firstCategoryId = jsonObject.getInt("category_id");
                } else if (index == 1) {
                    secondCategory = jsonObject.getString("category");
                    secondCategoryId = jsonObject.getInt("category_id");
                }

                width = jsonObject.getString("width");
                height = jsonObject.getString("height");
            }

            // The dialog is shown before the spinner is hidden, so the screen is never left with
            // neither.
            show_Info(width, height, firstCategory, secondCategory, firstCategoryId, secondCategoryId);
            progressBar.setVisibility(View.GONE);

        } catch (Exception ex) {

            Log.i(TAG, "response was: " + response);
            Log.d(TAG, "onResponse: " + ex.getMessage());
            onErrorResponse(new ParseError(ex));

        }

    }
};

    /**
     * Tracks whether the controls are shown. It is flipped by the adapter's gesture callback and
     * resynced from relTopBar's visibility on every scroll-state change.
     */
    boolean isVisibleButton = true;

    /**
     * Builds a title-less, cancelable dialog that shows the size as "width x height px" and the
     * byte size from imagesize.
     */
    public void show_Info(String width, String height, String firstCategory, String secondCategory,
                          int firstCategoryId, int secondCategoryId) {

        final Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        final Dialog dialog = new Dialog(this);
        // Hide Dialog Title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_info);
        // Set Text On UI
        TextView tv_ratio = dialog.findViewById(R.id.tvRatio);
        tv_ratio.setText(width + " x " + height + " px");
        TextView tv_size = dialog.findViewById(R.id.tvSize);
        // imagesize is cleared by onInfo and filled in by AsyncDownloaderForInfo before
        // requestInfo() runs, so it shows that task's reported size, or nothing when the read
        // failed.
        tv_size.setText(imagesize);


        dialog.show();
        /* show dialog maximum */
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }
    /**
     * Last URL segment of the current item, so ".../full/123.jpg" gives "123.jpg"; this is the
     * file name used for downloads and info.
     */
    private String currentId() {
        final String url = currentItem().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Throws a ClassCastException when the current page holds an ad, which is why callers check
     * isNativeAd first.
     */
    private Preview currentItem() {
        return (Preview) adapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * True for any page item that is not a Preview.
     */
    private boolean isNativeAd() {
        return !(adapter.getItem(viewPager.getCurrentItem()) instanceof Preview);
    }

    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
        }
    }
    /**
     * Offers the file through a FileProvider content URI with a read grant, so the app the user
     * picks can open it. Request code 555 only reaches the logging in onActivityResult.
     */
    private void setAsWallpaper(File file) {
        Uri uri = FileProvider.getUriForFile(this, "com.CymeFen.blackwallpapers.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("mimeType", "image/*");
        startActivityForResult(Intent.createChooser(intent,"Set As"), 555);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: "+requestCode);
        Log.i(TAG, "onActivityResult: "+resultCode);

    }

    @Override
    protected boolean shouldShowBannerAd() {
        return true;
    }

    /**
     * Computes 1 - e^(-t/amplitude) * cos(frequency * t), which starts at 0 and settles at 1 with
     * damped overshoot. With amplitude 0.1 and frequency 20 at t = 0.1: e^-1 is about 0.368 and
     * cos(2) about -0.416, giving roughly 1.153. At t = 1, e^-10 is about 0.00005, so the value is
     * almost exactly 1.
     */
    class MyBounceInterpolator implements Interpolator {
        /**
         * These defaults are always overwritten, since the only constructor sets both fields.
         */
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                Math.cos(mFrequency * time) + 1);
        }
    }
    // Reads the image only to learn its size, then requests the info from the API
    private class AsyncDownloaderForInfo extends AsyncTask<Void, Long, File> {

        private              String fileUrl;
        private              File   album;
        private              String fileName;
        private              Bitmap.CompressFormat               format;
        private boolean saveForCrop = false;

        private AsyncDownloaderForInfo(final Context context, @NonNull final String fileUrl,
                              @NonNull final String fileName, final boolean saveForCrop) {
            this.fileUrl = fileUrl;
            this.album = StorageHelper.getAlbum(getApplicationContext(),
                getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;
            this.format = fileName.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        }

        /**
         * Reads the whole body in 4096-byte chunks and discards it. The returned File is never
         * written and only names a path. A non-200 status closes the response and returns null,
         * and any IOException also yields null.
         */
        @Override
        protected File doInBackground(Void... params) {
            OkHttpClient client = new OkHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder()
                .url(fileUrl)
                .get()
                .build();
            Call call = client.newCall(request);
            InputStream inputStream = null;
            Log.i(TAG, "doInBackground: " + fileName);
            try {
                okhttp3.Response response = call.execute();
                if (response.code() != 200) {
                    response.close();
                    return null;
                }
                try {
                    inputStream = response.body().byteStream();
                    // Read bytes to the Buffer until there is nothing more to read(-1).
                    byte[] buffer = new byte[4096];
                    long fileSize = response.body().contentLength();
                    File outputFile = new File(album, fileName);
                    Log.i(TAG, "savedPicture: " + outputFile.getAbsolutePath());
                    int read;
                    // The first update carries total size 0 bytes read, so the size is reported
                    // even for an empty body. OkHttp reports -1 when the length is unknown.
                    publishProgress(0L, fileSize);
                    long total = 0;
                    while ((read = inputStream.read(buffer)) != -1) {
                        total += read;
                        publishProgress(total, fileSize);
                        if (isCancelled()) {
                            Log.i(TAG, "doInBackground: canceled");
                            return null;
                        }
                    }
                    return outputFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only the total size, values[1], is used; every update overwrites imagesize with the same
         * value.
         */
        @Override
        protected void onProgressUpdate(final Long... values) {
            imagesize = QuoreUtils.humanReadableByteCount(values[1], true);
        }

        /**
         * Runs requestInfo whether or not the read succeeded, so a failed read leaves imagesize at
         * the initial report or null. If the task is cancelled, AsyncTask calls onCancelled
         * instead, and no info request is made.
         */
        @Override
        protected void onPostExecute(File result) {
            requestInfo();
        }
    }
    /**
     * Downloads one image into the album under fileName and then either opens the wallpaper
     * chooser, when saveForCrop is true, or reports a finished download.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {

        private              String fileUrl;
        private              File   album;
        private              String fileName;
        private              Bitmap.CompressFormat               format;
        private boolean saveForCrop = false;

        private AsyncDownloader(final Context context, @NonNull final String fileUrl,
                                @NonNull final String fileName, final boolean saveForCrop) {
            this.fileUrl = fileUrl;
            this.album = StorageHelper.getAlbum(getApplicationContext(),
                getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;
            this.format = fileName.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        }

        /**
         * Streams the body to album/fileName through a buffered file stream. A non-200 status
         * returns null before any file is created, and a cancel deletes the partial file. The
         * return inside the inner try still passes through the outer finally, so the output is
         * flushed and closed before onPostExecute receives the file.
         */
        @Override
        protected File doInBackground(Void... params) {
            OkHttpClient client = new OkHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder()
                .url(fileUrl)
                .get()
                .build();
            Call call = client.newCall(request);
            InputStream inputStream = null;
            Log.i(TAG, "doInBackground: " + fileName);
            OutputStream output = null;
            try {
                okhttp3.Response response = call.execute();
                if (response.code() != 200) {
                    response.close();
                    return null;
                }
                try {
                    inputStream = response.body().byteStream();
                    // Read bytes to the Buffer until there is nothing more to read(-1).
                    byte[] buffer = new byte[4096];
                    long fileSize = response.body().contentLength();
                    // create a File object for the output file
                    File outputFile = new File(album, fileName);
                    Log.i(TAG, "savedPicture: " + outputFile.getAbsolutePath());
                    output = new BufferedOutputStream(new FileOutputStream(outputFile));
                    int read;
                    publishProgress(0L, fileSize);
                    long total = 0;
                    while ((read = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        total += read;
                        publishProgress(total, fileSize);
                        if (isCancelled()) {
                            Log.i(TAG, "doInBackground: canceled");
                            outputFile.delete();
                            return null;
                        }
                    }
                    return outputFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial file would pass for a complete one in albumContainsImage.
                    new File(album, fileName).delete();
                    return null;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * The progress bar's max and position use intValue, so sizes above Integer.MAX_VALUE are
         * truncated, and an unknown length of -1 becomes the max. The label shows bytes read and
         * total size as human-readable values.
         */
        @Override
        protected void onProgressUpdate(final Long... values) {
            progressDialog.setMax(values[1].intValue());
            progressDialog.setProgress(values[0].intValue());
            progressDialog.setProgressNumberFormat(
                String.format("%s / %s",
                    QuoreUtils.humanReadableByteCount(values[0], true),
                    QuoreUtils.humanReadableByteCount(values[1], true)
                ));
        }

        @Override
        protected void onPostExecute(File result) {
            if (result != null) {
            Log.e("Here", "Result");
                savedFile = result;
                StorageHelper.scanFile(QuorePicture.this, result);
                if (saveForCrop) {
                    progressDialog.dismiss();
                    setAsWallpaper(result);
                } else {
                successDownload(true, result.getAbsolutePath());
                }
            } else {
                successDownload(false, null);
            }
        }
    }

}
