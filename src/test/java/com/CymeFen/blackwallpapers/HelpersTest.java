/*
 * Runs Robolectric tests, each against the application context, for StorageHelper's album and
 * storage lookups, chunked copying, data clearing and media scanning. They also cover the Volley
 * request filters and ErrorListener's toast.
 */
package com.CymeFen.blackwallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.CymeFen.blackwallpapers.Quoreutil.StorageHelper;
import com.CymeFen.blackwallpapers.Quoreutil.filters.ImageRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.OrRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.POSTRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.PreviewsRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.filters.TagRequestFilter;
import com.CymeFen.blackwallpapers.Quoreutil.listeners.ErrorListener;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void albumsAreCreatedUnderPicturesOrTheGivenPath() throws Exception {
        // The album made from the context is expected under a directory named Pictures, and the
        // one made from a path directly under that path.
        File album = StorageHelper.getAlbum(app, "Album");
        assertTrue(album.isDirectory());
        assertEquals("Pictures", album.getParentFile().getName());
        File elsewhere = StorageHelper.getAlbum(Files.createTempDirectory("root").toString(), "Album");
        assertTrue(elsewhere.isDirectory());
        // The read-only album is expected at the first external storage location joined with the
        // directory_name string.
        assertEquals(new File(StorageHelper.getExternalStorageLocation(app)[0], app.getString(R.string.directory_name)),
                StorageHelper.getAlbumReadOnly(app));
    }

    @Test
    public void withoutAGrantedTreeThereIsNoSdDirectory() {
        // With no storage tree granted, no SD directory is returned.
        assertFalse(StorageHelper.grantedStorageUri(app));
        assertNull(StorageHelper.getAppSdDirectory(app));
    }

    @Test
    public void progressCopyWritesEveryByteAndReportsEachChunk() throws Exception {
        // Only the last byte is set, so a copy missing its final chunk fails the byte comparison.
        byte[] data = new byte[2500];
        data[2499] = 7;
        File target = File.createTempFile("copy", ".png");
        ProgressDialog dialog = new ProgressDialog(Robolectric.setupActivity(android.app.Activity.class));
        List<String> messages = new ArrayList<>();
        StorageHelper.saveByteArrayProgress(new ByteArrayInputStream(data), target, dialog, data.length, messages::add);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // 2500 bytes are expected to give three progress reports. The last one formats both counts
        // with si units, 2500 bytes as "2.5 kB", and the dialog ends at 100.
        assertEquals(3, messages.size());
        assertEquals("Downloading..2.5 kB/2.5 kB", messages.get(2));
        assertEquals(100, dialog.getProgress());
    }

    @Test
    public void applicationDataIsClearedButLib() throws Exception {
        // Going up twice from the cache directory and back down by package name rebuilds the app's
        // data directory.
        File data = new File(app.getCacheDir().getParentFile().getParentFile(), app.getPackageName());
        new File(data, "lib").mkdirs();
        new File(data, "files/deep").mkdirs();
        Files.write(new File(data, "files/deep/a").toPath(), new byte[]{1});
        StorageHelper.clearApplicationData(app);
        // Everything but lib is expected to be removed, including nested files, and a toast
        // confirms it.
        assertArrayEquals(new String[]{"lib"}, data.list());
        assertEquals(app.getString(R.string.message_cache_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanFileAsksTheMediaScanner() {
        File file = new File(app.getCacheDir(), "a.png");
        StorageHelper.scanFile(app, file);
        // The scan request is expected to be the first broadcast sent, carrying the file's URI as
        // its data.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void requestFiltersMatchAsNamed() {
        // Requests with null listeners are only matched against the filters, never queued.
        Request<String> previews = new StringRequest(Request.Method.GET, "http://h/api?page=1&action=previews", null, null);
        Request<String> post = new StringRequest(Request.Method.POST, "http://h/api", null, null);
        Request<?> image = new ImageRequest("http://h/a.png", null, 0, 0, null, null, null);
        post.setTag("download");
        assertTrue(new PreviewsRequestFilter().apply(previews));
        assertFalse(new PreviewsRequestFilter().apply(post));
        assertTrue(new POSTRequestFilter().apply(post));
        assertFalse(new POSTRequestFilter().apply(previews));
        assertTrue(new ImageRequestFilter().apply(image));
        assertFalse(new ImageRequestFilter().apply(previews));
        assertTrue(new TagRequestFilter("download").apply(post));
        assertFalse(new TagRequestFilter("download").apply(previews));
        assertTrue(new OrRequestFilter(new ImageRequestFilter(), new POSTRequestFilter()).apply(post));
        assertFalse(new OrRequestFilter(new ImageRequestFilter(), new POSTRequestFilter()).apply(previews));
        // An OR over no filters matches nothing.
        assertFalse(new OrRequestFilter().apply(post));
    }

    @Test
    public void errorListenerToastsBadConnection() {
        // Any VolleyError is expected to produce the bad_connection toast.
        new ErrorListener(app, "test").onErrorResponse(new VolleyError());
        assertEquals(app.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
    }
}
