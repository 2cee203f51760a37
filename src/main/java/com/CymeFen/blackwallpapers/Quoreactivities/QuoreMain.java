/*
 * Shows a grid of wallpaper previews fetched page by page from a wallpaper API through a shared
 * Volley queue, with the category picked from the tab bar or the spinner. Picking a tab or spinner
 * item sets categoryid, resets page to 1 and calls loadPreviews(), which clears the grid, shows a
 * centred loader and sends a GET whose reply goes to the shared listener. Scrolling near the end
 * makes the endless scroll listener fetch the next page, which its own listener appends. The
 * onLoadMore and reloadOnResume flags carry an unfinished request across onPause and onResume.
 * Native ads are requested when the adapter asks for more, and a rating dialog appears once the
 * open count kept in default preferences reaches 10.
 */
package com.CymeFen.blackwallpapers.Quoreactivities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CymeFen.blackwallpapers.Quoreadapter.EndlessRecyclerViewScrollListener;
import com.CymeFen.blackwallpapers.Quoreadapter.QuoreGridAdapter;
import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.CymeFen.blackwallpapers.Quoremodel.enums.PREVIEW_TYPE;
import com.CymeFen.blackwallpapers.Quoremodel.responses.PreviewsResponse;
import com.CymeFen.blackwallpapers.Quoreutil.NDSpinner;
import com.CymeFen.blackwallpapers.Quoreutil.filters.ImageRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.OrRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.PreviewsRequestFilter;
import com.CymeFen.blackwallpapers.R;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own refresh, click, item-click and Volley error listener, so every request
 * queued here reports failures to onErrorResponse below.
 */
public class QuoreMain extends QuoreAd implements SwipeRefreshLayout.OnRefreshListener,
    Response.ErrorListener, View.OnClickListener, QuoreGridAdapter.ItemClickListener {
  private static final String TAG = "QuoreMain";
  /**
   * TYPE, PAGE, ACTION, LIMIT and CATEGORY name query parameters in the API URL, while PAGE, TEXT,
   * OPENED and ORIENTATION are also keys in the saved-state bundle.
   */
  private static final String TYPE = "type";
  private static final String PAGE = "page";
  private static final String ACTION = "action";
  private static final String LIMIT = "limit";
  private static final String PREVIEWS = "previews";
  private static final String CATEGORY = "category";
  private static final String TEXT = "text";
  private static final String OPENED = "opened";
  private static final Gson GSON = new Gson();
  private static final String ORIENTATION = "orientation";
  /**
   * Cell size in pixels including spacing, set by initPreviewSizes and handed to the adapter in
   * initGrid, so createFields must run before initGrid.
   */
  private int previewWidth;
  private int previewHeight;
  public static int IntentPic = 0;
  private SwipeRefreshLayout swipeRefreshLayout;
  private LinearLayout mLoaderContainer;
  private RecyclerView recyclerView;
  private QuoreGridAdapter adapter;
  private NDSpinner spinnerCategory;
  private ImageView ivSpinnerArrow, ivSettings, ivFav;
  /**
   * App_Open holds the open count read from preferences before this launch's increment; iExit
   * counts back presses for the double-press exit.
   */
  int App_Open = 0, iExit = 0;
  private int page;
  /**
   * Page size sent as the limit parameter, and also the minimum item count before the scroll
   * listener asks for another page.
   */
  private int limit = 48;
  private CharSequence query;
  private int orientation;
  private boolean opened;
  private boolean reloadOnResume;
  SharedPreferences preferences;
  TabLayout tabLayout;
  /**
   * Category sent with every request: tab or spinner position 0 maps to 10, position 1 to 12 and
   * position 2 to 0.
   */
  int categoryid;
  /**
   * ICO_V in portrait, ICO_H in landscape; its lower-case name, such as "ico_v", is sent as the
   * type parameter.
   */
  private PREVIEW_TYPE smallType;
  private TextView tvLoading;
  private RelativeLayout mErrorLayout;
  RelativeLayout.LayoutParams paramsLoading;
  private EndlessRecyclerViewScrollListener scrollListener;
  /**
   * Reads state from the bundle, which is empty on a fresh start, so page defaults to 1, query to
   * null and opened to false. createCategories looks views up, so this must run after the layout
   * is set.
   */
  private void createFields(Bundle extras) {
    Resources resources = getResources();
    orientation = resources.getConfiguration().orientation;
    if (orientation != Configuration.ORIENTATION_LANDSCAPE)
      smallType = PREVIEW_TYPE.ICO_V;
    else
      smallType = PREVIEW_TYPE.ICO_H;
    page = extras.getInt(PAGE, 1);
    query = extras.getCharSequence(TEXT, null);
    opened = extras.getBoolean(OPENED, false);
    initPreviewSizes(orientation);
    createCategories(extras);
  }

  /**
   * Splits the screen width among the columns after side padding and per-column spacing. For
   * example, a 1080-pixel screen with 3 columns, 16-pixel side padding and 8-pixel half padding
   * gives (1080 - 32 - 24) / 3 = 341 by integer division. Portrait height is 341 * 16 / 9 = 606,
   * and the stored sizes add 16 to each, giving 357 by 622.
   */
  private void initPreviewSizes(int orientation) {
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    int columns = resources.getInteger(R.integer.columns_count);
    int paddingDimen = 2 * resources.getDimensionPixelSize(R.dimen.side_padding);
    int spaceDimen = resources.getDimensionPixelSize(R.dimen.half_side_padding);
    int screenWidth = metrics.widthPixels;
    // This local shadows the field, which is only written at the end with the spacing added.
    int previewWidth = (screenWidth - paddingDimen - columns * spaceDimen) / columns;
    int previewHeight;
    if (orientation != Configuration.ORIENTATION_LANDSCAPE)
      previewHeight = previewWidth * 16 / 9;
    else
      previewHeight = previewWidth * 9 / 16;
    this.previewWidth = previewWidth + 2 * spaceDimen;
    this.previewHeight = previewHeight + 2 * spaceDimen;
  }

  /**
   * Fills the category spinner from a string-array resource and reloads page 1 whenever a category
   * is chosen.
   */
  private void createCategories(Bundle extras) {
    RelativeLayout rlTop = findViewById(R.id.llTop);
    rlTop.bringToFront();
    spinnerCategory = findViewById(R.id.spnCategory);
    spinnerCategory.bringToFront();
    ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.spinner_category, R.layout.spinner_text);
    arrayAdapter.setDropDownViewResource(R.layout.spinner_text);
    spinnerCategory.setAdapter(arrayAdapter);
    spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions other than 0, 1 and 2 keep the previous categoryid but still reload from page
        // 1.
        if (position == 0) {
          categoryid = 10;
        } else if (position == 1) {
          categoryid = 12;
        } else if (position == 2) {
          categoryid = 0;
        }
        page = 1;
        loadPreviews();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    });
  }

  /**
   * Answers the base class hook with false, so no banner is requested for this screen.
   */
  @Override
  protected boolean shouldShowBannerAd() {
    return false;
  }

  @Override
  public int getContentView() {
    return R.layout.quore_main;
  }

  @Override
  public int getBannerViewGroupId() {
    return R.id.frame_layout;
  }

  @Override
  void doBeforeOnCreate() {
    super.doBeforeOnCreate();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These flags let the layout extend under translucent status and navigation bars.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    // A null bundle is replaced by an empty one so createFields always gets its defaults.
    if (savedInstanceState == null)
      savedInstanceState = new Bundle();
    createFields(savedInstanceState);
    initErrorLayout();
    initSwipeRefreshLayout();
    initGrid();
    tabLayout = findViewById(R.id.tabs);
    tvLoading = findViewById(R.id.tvLoading);
    // paramsLoading is the loader container's own layout params object, mutated in place later to
    // switch the loader between centred and bottom positions. It needs initGrid to have set
    // mLoaderContainer first.
    paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();
    ivFav = findViewById(R.id.ivFav);
    ivSettings = findViewById(R.id.ivSettings);
    ivSpinnerArrow = findViewById(R.id.ivSpinnerArrow);
    ivSpinnerArrow.setOnClickListener(this);
    ivFav.setOnClickListener(this);
    ivSettings.setOnClickListener(this);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("");
    }
    // Tabs are added before the listener is attached, so selecting the first tab here fires no
    // load; the first load is started explicitly just below.
    tabLayout.addTab(tabLayout.newTab().setText("Recent"));
    tabLayout.addTab(tabLayout.newTab().setText("Popular"));
    tabLayout.addTab(tabLayout.newTab().setText("Random"));
    categoryid = 10;
    page = 1;
    loadPreviews();
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
          categoryid = 10;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
          categoryid = 12;
        } else if (tabLayout.getSelectedTabPosition() == 2) {
          categoryid = 0;
        }
        page = 1;
        loadPreviews();
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });
    initAdLoader();
    // Every onCreate, including recreation after retry or rotation, adds one to the stored count.
    // The dialog shows when the value read is at least 10, that is on the 11th creation after a
    // reset to 0.
    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(QuoreMain.this);
    App_Open = myPrefs.getInt("OPEN_APP", 0);
    SharedPreferences.Editor editor = myPrefs.edit();
    editor.putInt("OPEN_APP", App_Open + 1);
    editor.apply();
    Log.e("APPOPEN", App_Open + "");
    if (App_Open >= 10) {
      showPopUp();
    }
  }

  /**
   * The error layout starts hidden, and its retry button is handled in onClick.
   */
  private void initErrorLayout() {
    mErrorLayout = findViewById(R.id.layout_error_connection);
    Button errorButtonRetry = findViewById(R.id.error_button_retry);
    showErrorLayout(false);
    errorButtonRetry.setOnClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // onLoadMore is still true when onPause cancelled an unfinished page request. The same page is
    // requested again here and appended to the grid. A cancelled first page is loaded afresh.
    if (onLoadMore) {
      // Unlike loadPreviews(), this path does not clear the adapter, and it uses the page the
      // scroll listener stored in the field.
      Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
      String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
      showLoader(true);
      loadPreviews(url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          Log.e("Response", response);
          showLoader(false);
          onLoadMore = false;
          try {
            PreviewsResponse previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
            adapter.setServerPreviewCount(previewsResponse.getCount());
            adapter.addItems(previewsResponse.getPreviews());
          } catch (Exception e) {
            Log.d(TAG, "onResponse: " + e.getMessage());
          }
          if (adapter.shouldLoadMoreAds()) {
            initAdLoader();
          }
        }
      });
    } else if (reloadOnResume) {
      reloadOnResume = false;
      loadPreviews();
    }
  }

  /**
   * Pulling down calls onRefresh, which reloads page 1; 20 is the pull distance in pixels needed
   * to trigger it.
   */
  private void initSwipeRefreshLayout() {
    swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
    showAllContent(true);
    swipeRefreshLayout.setOnRefreshListener(this);
    swipeRefreshLayout.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED, Color.CYAN);
    swipeRefreshLayout.setDistanceToTriggerSync(20);
    swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
  }

  /**
   * Builds the grid: the adapter gets the preview sizes from initPreviewSizes, and a grid manager
   * with one column per columns_count.
   */
  private void initGrid() {
    ProgressBar gridLoader = findViewById(R.id.grid_loader);
    mLoaderContainer = findViewById(R.id.loader_container);
    recyclerView = findViewById(R.id.recycler_grid);
    Sprite threeBounce = new ThreeBounce();
    gridLoader.setIndeterminateDrawable(threeBounce);
    adapter = new QuoreGridAdapter(QuoreMain.this, previewWidth, previewHeight);
    recyclerView.setAdapter(adapter);
    GridLayoutManager mLayoutManager = new GridLayoutManager(QuoreMain.this, getResources().getInteger(R.integer.columns_count));
    mLayoutManager.setInitialPrefetchItemCount(12);
    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

      @Override
      public int getSpanSize(int position) {
        // Items whose view type is not 0 take the whole row once native ads are shown
        if (adapter != null && adapter.getVisibleNativeAdCount() > 0 && adapter.getItemViewType(position) != 0) {
          Log.i(TAG, "getSpanSize: " + 3);
          return getResources().getInteger(R.integer.columns_count);
        }
        return 1;
      }
    });
    recyclerView.setLayoutManager(mLayoutManager);
    // Appends further pages as the user nears the end of the grid, each reply going to the
    // listener below rather than the shared one.
    scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
      @Override
      public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
        Log.i(TAG, "onLoadMore: " + page + "-" + totalItemsCount + "-" + limit);
        // More pages are fetched only after at least one full page (limit items) has loaded and
        // fewer previews (ad rows aside) are shown than the server reports. With limit 48 and a
        // server count of 120, the request for page 2 starts at 48 items.
        if (totalItemsCount >= limit && totalItemsCount - adapter.getVisibleNativeAdCount() < adapter.getServerPreviewCount()) {
          // For paging, the loader drops its text and background and moves to the bottom centre,
          // so the loaded items stay in view.
          tvLoading.setVisibility(View.GONE);
          mLoaderContainer.setBackground(null);
          paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
          paramsLoading.setMargins(20, 20, 20, 200);
          paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
          mLoaderContainer.setLayoutParams(paramsLoading);
          showLoader(true);
          // The page argument comes from the scroll listener; one is added and the result is
          // stored in the field, so onResume and onSaveInstanceState see the page being fetched.
          page = page + 1;
          Log.i(TAG, "onLoadMore: " + "loading " + page);
          Map<String, String> params;
          if (categoryid != 0)
            params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
          else {
            params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
          }
          QuoreMain.this.page = page;
          // Set before queueing so that an onPause before the reply leaves the flag true and
          // onResume requests the page again.
          onLoadMore = true;
          loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              showLoader(false);
              onLoadMore = false;
              try {
                PreviewsResponse previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
                adapter.setServerPreviewCount(previewsResponse.getCount());
                adapter.addItems(previewsResponse.getPreviews());

              } catch (Exception e) {
                Log.d(TAG, "onResponse: " + e.getMessage());
              }
              if (adapter.shouldLoadMoreAds()) {
                initAdLoader();
              }
            }
          });
        }

      }
    };
    // Paging is triggered when fewer than 9 items remain below the visible ones.
    scrollListener.setVisibleThreshold(9);
    recyclerView.addOnScrollListener(scrollListener);
    // The grid stays hidden until the shared listener shows it after the first reply.
    showGridContent(false);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Drops pending preview and image requests. onLoadMore is left unchanged, so an unfinished
    // page load resumes in onResume; an unfinished first page (loader shown, not paging) is
    // loaded again there too.
    reloadOnResume = !onLoadMore && mLoaderContainer.getVisibility() == View.VISIBLE;
    cancelPreviews();
    showLoader(false);
  }

  @Override
  public void onBackPressed() {
    // Even counts show a toast and increment; odd counts exit. iExit is never reset, so any later
    // back press exits without a time limit.
    if (iExit % 2 == 0) {
      iExit++;
      Toast.makeText(QuoreMain.this, "Press back again to exit.", Toast.LENGTH_SHORT).show();

    } else {
      super.onBackPressed();
      finish();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // createFields reads PAGE, TEXT and OPENED back from this bundle after recreation.
    outState.putInt(ORIENTATION, orientation);
    outState.putInt(PAGE, page);
    outState.putCharSequence(TEXT, query);
    outState.putBoolean(OPENED, opened);
  }

  /**
   * Full reload: clears the grid, centres the loader on its round background, scrolls to the top
   * and routes the reply to the shared listener.
   */
  private void loadPreviews(String url) {
    adapter.clearItems();
    tvLoading.setVisibility(View.GONE);
    mLoaderContainer.setBackgroundResource(R.drawable.round_background);
    paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
    mLoaderContainer.setLayoutParams(paramsLoading);
    showLoader(true);
    recyclerView.scrollToPosition(0);
    loadPreviews(url, listener);
  }

  /**
   * Invalidating the cache entry with fullExpire set to true makes Volley fetch from the network
   * rather than serve a cached reply. Errors go to this activity's onErrorResponse.
   */
  private void loadPreviews(String url, Response.Listener<String> listener) {
    Log.i(TAG, "loadPreviews: " + url);
    Request<String> request = new StringRequest(Request.Method.GET, url, listener, this);
    VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
    VolleySingleton.getInstance(this).addToRequestQueue(request);
  }

  /**
   * Cancels every queued request accepted by either the previews filter or the image filter.
   */
  private void cancelPreviews() {
    PreviewsRequestFilter previewsRequestFilter = new PreviewsRequestFilter();
    ImageRequestFilter imageRequestFilter = new ImageRequestFilter();
    VolleySingleton.getInstance(this).cancelAll(new OrRequestFilter(previewsRequestFilter, imageRequestFilter));
  }

  /**
   * Builds the five query parameters, for example action=previews, page=1, type=ico_v, limit=48
   * and category=10. HashMap order is unspecified, so parameter order in the URL may vary.
   */
  private Map<String, String> getApiParams(String smallType, int limit, int page, int categoryid, String text) {
    Map<String, String> params = new HashMap<>(5);
    params.put(ACTION, PREVIEWS);
    params.put(PAGE, String.valueOf(page));
    params.put(TYPE, smallType);
    params.put(LIMIT, String.valueOf(limit));
    params.put(CATEGORY, String.valueOf(categoryid));
    return params;
  }

  /**
   * Hides the error layout, shows the refresh container and reloads the current page and category.
   */
  private void loadPreviews() {
    showErrorLayout(false);
    showAllContent(true);
    Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
    String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
    loadPreviews(url);
  }

  /**
   * Pull-to-refresh path: resets to page 1 and repeats loadPreviews(url) inline. The spinning
   * indicator is stopped by the shared listener or by onErrorResponse.
   */
  private void refreshPreviews() {
    page = 1;
    showErrorLayout(false);
    Map<String, String> params;
    if (categoryid != 0)
      params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
    else {

      params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
    }
    String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));
    adapter.clearItems();
    tvLoading.setVisibility(View.GONE);
    mLoaderContainer.setBackgroundResource(R.drawable.round_background);
    paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
    mLoaderContainer.setLayoutParams(paramsLoading);
    showLoader(true);
    recyclerView.scrollToPosition(0);
    Request<String> request = new StringRequest(Request.Method.GET, url, listener, this);
    VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
    VolleySingleton.getInstance(this).addToRequestQueue(request);
  }

  /**
   * Joins entries as key=value pairs with "&", inserting keys and values as they are, such as
   * "action=previews&page=2". An empty map yields an empty string.
   */
  private static String paramsToString(Map<String, String> params) {
    Set<Map.Entry<String, String>> set = params.entrySet();
    String[] pairs = new String[set.size()];
    int i = 0;
    for (Map.Entry<String, String> entry : set)
      pairs[i++] = String.format("%s=%s", entry.getKey(), entry.getValue());
    return TextUtils.join("&", pairs);
  }

  /**
   * Shared by full loads and refreshes; paging replies use their own listeners and append instead.
   */
  private Response.Listener<String> listener = new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {
      // Gson returns null for an empty body, and processPreviewResponse then shows the error
      // layout. Any exception here, such as a body that is not JSON, is handled as a failed load.
      // The loader and refresh indicator are cleared afterwards in every case.
      try {
        PreviewsResponse previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
        processPreviewResponse(previewsResponse);
        // Items already in the adapter are dropped so the first page replaces the grid rather than
        // adding to it.
        if (adapter.getItemCount() > 0)
          adapter.clearItems();
        adapter.setServerPreviewCount(previewsResponse.getCount());
        adapter.addItems(previewsResponse.getPreviews());
        if (adapter.shouldLoadMoreAds()) {
          initAdLoader();
        }
      } catch (Exception e) {
        Log.i(TAG, "response was: " + response);
        Log.d(TAG, "onResponse: " + e.getMessage());
        onErrorResponse(new ParseError(e));
      }
      showLoader(false);
      showGridContent(true);
      stopRefreshing();
    }
  };

  /**
   * A null reply hides the grid and shows the error layout; a reply with previews makes the grid
   * visible. An empty previews array leaves visibility unchanged.
   */
  private void processPreviewResponse(PreviewsResponse previewsResponse) {
    if (previewsResponse == null) {
      hideGrid();
      showErrorLayout(true);
    } else if (previewsResponse.getPreviews().length > 0)
      recyclerView.setVisibility(View.VISIBLE);
  }

  /**
   * Switches to the given page and reloads it, replacing the grid contents.
   */
  private void setCurrentPage(int page) {
    this.page = page;
    adapter.clearItems();
    loadPreviews();
  }

  private void hideGrid() {
    recyclerView.setVisibility(View.GONE);
  }

  @Override
  public void onRefresh() {
    refreshPreviews();
  }

  private void stopRefreshing() {
    swipeRefreshLayout.setRefreshing(false);
  }

  /**
   * Receives Volley failures and the ParseError raised by the shared listener. It logs the cause,
   * stops the refresh indicator, swaps the content for the error layout, hides the loader and
   * shows a toast.
   */
  @Override
  public void onErrorResponse(VolleyError volleyError) {
    String message = String.format("VOLLEY ERROR: %s", volleyError);
    Log.e(TAG, message);
    if (volleyError != null) {
      volleyError.printStackTrace();
      message = String.format("Error message: %s", volleyError.getMessage());
      Log.e(TAG, message);
      if (volleyError.networkResponse == null) {
        message = "NETWORK RESPONSE IN ERROR IS NULL";
        Log.e(TAG, message);
      }
    } else {
      message = "VOLLEY_ERROR IS NULL";
      Log.e(TAG, message);
    }
    if (swipeRefreshLayout.isRefreshing())
      stopRefreshing();
    showErrorLayout(true);
    showAllContent(false);
    showLoader(false);
    Toast.makeText(QuoreMain.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
  }

  /**
   * GONE rather than INVISIBLE, so hidden views take no layout space.
   */
  private void showView(View view, boolean show) {
    if (show)
      view.setVisibility(View.VISIBLE);
    else
      view.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    // Retry recreates the activity only when a network is connected, which runs onCreate again and
    // also bumps the open counter. The arrow opens the spinner's dropdown.
    switch (v.getId()) {
      case R.id.error_button_retry:
        if (isNetworkAvailable()) {
          recreate();
        } else {
          Toast.makeText(QuoreMain.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.ivSpinnerArrow:
        spinnerCategory.performClick();
        break;
      case R.id.ivSettings:
        QuoreSetting.start(QuoreMain.this);
        break;
      case R.id.ivFav:
        QuoreFavourites.start(QuoreMain.this);
        break;
    }
  }


  private void showAllContent(boolean show) {
    showView(swipeRefreshLayout, show);
  }

  private void showErrorLayout(boolean show) {
    showView(mErrorLayout, show);
  }

  private void showGridContent(boolean show) {
    showView(recyclerView, show);
  }

  private void showLoader(boolean show) {
    showView(mLoaderContainer, show);
  }

  /**
   * getActiveNetworkInfo returns null when there is no default network, which counts as
   * unavailable.
   */
  public boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
  }

  /**
   * Each call creates a new native ad. When it loads, the adapter inserts it into the grid;
   * failures are only logged. It is called at start and after each load whose adapter wants more
   * ads.
   */
  private void initAdLoader() {
    NativeAd nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
    nativeAd.setAdListener(new NativeAdListener() {
      @Override
      public void onMediaDownloaded(Ad ad) {
        // Native ad finished downloading all assets
        Log.e(TAG, "Native ad finished downloading all assets.");
      }

      @Override
      public void onError(Ad ad, AdError adError) {
        // Native ad failed to load
        Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
      }

      @Override
      public void onAdLoaded(Ad ad) {
        // Native ad is loaded and ready to be displayed
        Log.e("loadd", "Native ");


        adapter.addNativeAppInstallAd(nativeAd);


      }

      @Override
      public void onAdClicked(Ad ad) {
        // Native ad clicked
        Log.d(TAG, "Native ad clicked!");
      }

      @Override
      public void onLoggingImpression(Ad ad) {
        // Native ad impression
        Log.d(TAG, "Native ad impression logged!");
      }
    });

    // Request an ad
    nativeAd.loadAd();
  }

  /**
   * Clears the scroll listener's loading flag before opening the picture screen for the tapped
   * item.
   */
  @Override
  public void onItemClick(int position, String url, String name) {
    scrollListener.setLoading(false);
    QuorePicture.start(QuoreMain.this, url, name, position);
  }

  /**
   * Rating dialog with three choices. Rate now and Ask me later reset the open counter to 0, so
   * the dialog can return after more launches. Already did sets NEVER, which stops it for good.
   */
  private void showPopUp() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(QuoreMain.this
        , R.style.RateDialogStyle);
    dialog.setTitle("Love our app?");
    dialog.setMessage("Please take a moment to rate us 5 stars to help make this app even more awesome. Thanks for your support!");

    dialog.setPositiveButton(getResources().getString(R.string.rate_now), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        preferences = PreferenceManager.getDefaultSharedPreferences(QuoreMain.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("OPEN_APP", 0);
        editor.apply();
        String appPackageName = getPackageName();
        try {
          // The market scheme opens the store app; when no activity handles it, the https store
          // page is opened instead.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
      }
    });
    dialog.setNeutralButton(getResources().getString(R.string.already_did), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        preferences = PreferenceManager.getDefaultSharedPreferences(QuoreMain.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NEVER", true);
        editor.apply();
      }
    });
    dialog.setNegativeButton(getResources().getString(R.string.ask_me_later), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        preferences = PreferenceManager.getDefaultSharedPreferences(QuoreMain.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("OPEN_APP", 0);
        editor.apply();
      }
    });
    preferences = PreferenceManager.getDefaultSharedPreferences(QuoreMain.this);
    boolean NeverShow = preferences.getBoolean("NEVER", false);
    // The dialog is built in every case but shown only while NEVER is unset.
    AlertDialog dialogs = dialog.create();
    if (!NeverShow) {

      dialogs.show();
      Button btnNegative = dialogs.getButton(AlertDialog.BUTTON_NEGATIVE);
      Button btnNeutral = dialogs.getButton(AlertDialog.BUTTON_NEUTRAL);
      Button btnPositive = dialogs.getButton(AlertDialog.BUTTON_POSITIVE);
      btnPositive.setTextColor(getResources().getColor(R.color.colorRateNowText));
      btnNegative.setTextColor(getResources().getColor(R.color.colorRateDialogText));
      btnNeutral.setTextColor(getResources().getColor(R.color.colorRateDialogText));
    } else {

      if (NeverShow)
        dialogs.cancel();
    }
  }

  /**
   * True from the moment a paging request is queued until its reply arrives; onPause leaves it as
   * it is so onResume can request that page again.
   */
  private boolean onLoadMore = false;
}
