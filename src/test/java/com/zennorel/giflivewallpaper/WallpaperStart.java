/*
 * Starts the wallpaper outside a device: Host binds GIFWallpaperService, hands its engine a
 * surface holder whose canvas draws into a Bitmap, makes the engine visible and runs the main
 * looper so the posted drawing happens. The run test copies a chosen folder into the cache folder
 * where the service looks, creates MainActivity so dialogs have a window, lets one second of
 * looper time pass, saves the bitmap as a PNG and prints each dialog's message.
 */
package com.zennorel.giflivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

// The start (see README): the wallpaper on the folder that -Dgif.folder names, drawn to target/wallpaper.png.
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    // The host's part: binds the service and gives its engine a phone screen's surface over a Bitmap.
    static class Host extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        GIFWallpaperService service;

        WallpaperService.Engine start() {
            // Robolectric creates the service and calls its onCreate.
            service = Robolectric.setupService(GIFWallpaperService.class);
            WallpaperService.Engine engine = service.onCreateEngine();
            // The engine draws through this holder, so every lockCanvas paints into bitmap.
            engine.onCreate(this);
            engine.onVisibilityChanged(true);
            shadowOf(getMainLooper()).idle();
            return engine;
        }

        @Override
        public Canvas lockCanvas() {
            // Each lock returns a new Canvas over the same bitmap, so whatever a frame leaves
            // unpainted keeps the previous frame's pixels.
            return new Canvas(bitmap);
        }
    }

    @Test
    public void run() throws Exception {
        // Without -Dgif.folder the property is null and new File throws NullPointerException.
        FileUtils.copyDirectory(new File(System.getProperty("gif.folder")), RuntimeEnvironment.getApplication().getExternalCacheDir());
        // Only sets MainActivity.open, so simpleDialog can show its alerts.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host host = new Host();
        host.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/wallpaper.png"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Assumes each shown dialog is an AlertDialog; any other kind throws
            // ClassCastException.
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
