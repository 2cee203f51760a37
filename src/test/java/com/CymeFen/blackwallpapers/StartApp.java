package com.CymeFen.blackwallpapers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.CymeFen.blackwallpapers.Quoreactivities.QuoreMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the API stand-in, then the app from its manifest's launcher until page 1 has
 * arrived; writes target/main-screen.png and prints the grid's count. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Api.start(Api.SAMPLES);
        QuoreMain main = Robolectric.buildActivity(QuoreMain.class).setup().get();
        RecyclerView grid = Api.grid(main, R.id.recycler_grid, 1);
        // Lets the preview images arrive before the screenshot.
        long until = System.currentTimeMillis() + 1500;
        Api.waitFor(() -> System.currentTimeMillis() > until);
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen grid shows " + grid.getAdapter().getItemCount()
                + " items; screenshot: target/main-screen.png");
        Api.stop();
    }
}
