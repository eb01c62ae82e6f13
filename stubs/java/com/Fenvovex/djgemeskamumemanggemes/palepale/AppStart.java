/*
 * Robolectric test: serves stubs/tracks over HTTP, launches the launcher activity with Host
 * binding the cache, prints title and track titles once the grid fills, taps the first track,
 * waits for its download and art, then saves a screenshot under target.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host (run: mvn test -Dtest=AppStart): serves the tracks
 * with TrackServer, launches the manifest's launcher activity, plays the host's part (Host), prints
 * the track titles on screen, taps the first track and saves a screenshot to
 * target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (TrackServer server = TrackServer.start()) {
            Host host = new Host();
            AudioCacheService cache = host.bindCache();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            RecyclerView grid = activity.findViewById(R.id.track_grid);
            host.runUntil(() -> grid.getChildCount() > 0, 10000);
            System.out.println("Title: " + activity.getTitle());
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("Track: " + ((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText());
            }
            grid.getChildAt(0).performClick();
            String first = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist().files[0];
            ImageView art = activity.findViewById(R.id.track_art);
            host.runUntil(() -> cache.isDownloaded(first) && art.getDrawable() != null, 10000);
            System.out.println("Downloaded: " + first + " -> " + cache.getPath(first));
            View root = activity.getWindow().getDecorView();
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            File file = new File("target", "start-screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }
}
