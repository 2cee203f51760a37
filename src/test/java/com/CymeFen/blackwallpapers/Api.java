/*
 * Support code for the Robolectric tests. It runs one local HTTP server at a time on
 * WallpaperApiServer.PORT, held in a static field, either the wallpaper API over a folder or a
 * custom handler. It builds wallpaper folders, advances the main looper until a condition holds,
 * calls the API directly, and waits for grid cells. Starting or serving always stops the previous
 * server first so the port is free again.
 */
package com.CymeFen.blackwallpapers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.CymeFen.blackwallpapers.Quoremodel.VolleySingleton;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import wallpaperapi.WallpaperApiServer;

/** Test helpers: the wallpaper API stand-in, and running the main looper until a condition holds. */
public final class Api {
    public static final File SAMPLES = new File("stubs/wallpaperapi/wallpapers");
    /**
     * Null whenever no server runs; stop can therefore be called any number of times.
     */
    private static HttpServer server;

    public static void start(File folder) throws IOException {
        stop();
        server = WallpaperApiServer.start(WallpaperApiServer.PORT, folder);
    }

    /** Runs the stand-in with the sample wallpapers around each test. */
    public static ExternalResource server() {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                start(SAMPLES);
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    /** Answers on the stand-in's port with handler instead, until stop(). */
    public static void serve(HttpHandler handler) throws IOException {
        stop();
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(WallpaperApiServer.PORT), 0);
        server.createContext("/", handler);
        server.start();
    }

    public static void stop() {
        // stop(0) closes at once without waiting for exchanges in progress.
        if (server != null) server.stop(0);
        server = null;
    }

    /** A folder of count wallpapers, ids 1..count, the higher id the newer. */
    public static File many(File folder, int count) throws IOException {
        // Each catalogue line has tab-separated fields: the id, the file name, a tag and two
        // further fields in the form the server reads. Files.copy throws when a target file
        // already exists, so the folder should not already hold these numbered files.
        try (PrintWriter out = new PrintWriter(new File(folder, "catalogue.tsv"), "UTF-8")) {
            for (int id = 1; id <= count; id++) {
                Files.copy(new File(SAMPLES, "sand.png").toPath(), new File(folder, id + ".png").toPath());
                out.printf("%d\t%d.png\ttag%d\t2024-01-01\tDark:3%n", id, id, id);
            }
        }
        return folder;
    }

    public static void waitFor(BooleanSupplier condition) {
        // A 15 second wall-clock limit; the loop fails the test once it is exceeded.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling the looper runs responses that Volley posts to the main thread, and the short
            // sleep gives the network threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String call(String method, String query) throws IOException {
        // A GET carries the query in the URL and a POST sends it as the body. Any other method
        // sends no query at all.
        HttpURLConnection connection = (HttpURLConnection) new URL(VolleySingleton.WALLPAPERS_API_URL
                + (method.equals("GET") ? "?" + query : "")).openConnection();
        connection.setRequestMethod(method);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here for error statuses, so a failed call fails the
        // test instead of returning the error body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static RecyclerView grid(android.app.Activity activity, int id, int items) {
        RecyclerView grid = activity.findViewById(id);
        // Waits until the adapter reports at least the wanted number of items and at least one
        // cell has been laid out.
        waitFor(() -> grid.getAdapter().getItemCount() >= items && grid.getChildCount() > 0);
        return grid;
    }

    public static View item(RecyclerView grid, int position) {
        // A holder exists only for laid-out positions, so the grid is scrolled there and the
        // looper run until the holder appears.
        grid.scrollToPosition(position);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
