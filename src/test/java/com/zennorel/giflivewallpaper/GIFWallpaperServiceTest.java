/*
 * Robolectric tests that fill the MainActivity form, click its button and start the service's
 * engine through WallpaperStart.Host, which paints into a 1080 x 2400 bitmap checked pixel by
 * pixel. Before each test the files in src/test/resources/wallpaper are copied into the activity's
 * external cache folder, and with the form empty the engine takes the GIF from that folder, as the
 * second test asserts. Tests then change or delete those files to reach the error paths, and they
 * read the alert dialogs through Robolectric's shadows.
 */
package com.zennorel.giflivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GIFWallpaperServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity and
     * host.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final File cache = activity.getExternalCacheDir();
    private final WallpaperStart.Host host = new WallpaperStart.Host();
    private final int background = Color.rgb(40, 80, 120); // R.txt, G.txt, B.txt

    @Before
    public void putFiles() throws Exception {
        FileUtils.copyDirectory(new File("src/test/resources/wallpaper"), cache);
    }

    // Fills the form in order (name, folder, scale, X, Y, red, green, blue), sets the wallpaper, starts it.
    private WallpaperService.Engine setWallpaper(String... values) {
        // Relies on the form's EditTexts being the first children of the button's parent, in the
        // order the comment above gives; an empty values array leaves every field blank.
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.set_wallpaper).getParent();
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        // The click stores the fields and starts the picker intent, which Robolectric records
        // rather than runs, so the next line starts the engine by hand.
        activity.findViewById(R.id.set_wallpaper).performClick();
        return host.start();
    }

    private int pixel(int x, int y) {
        return host.bitmap.getPixel(x, y);
    }

    @Test
    public void formValuesBuildTheEngine() throws Exception {
        File folder = new File(cache, "folder");
        FileUtils.copyFile(new File(cache, "GifLiveWallpaper.gif"), new File(folder, "my.gif"));
        assertNotNull(setWallpaper("my.gif", folder.getPath(), "2.5", "3", "4", "10", "20", "30"));
        assertEquals(new ComponentName(activity, GIFWallpaperService.class), shadowOf(activity)
                .getNextStartedActivity().getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        GIFWallpaperService s = host.service;
        // Compared as File objects, so how folder and name are joined does not matter.
        assertEquals(new File(folder, "my.gif"), new File(s.GIFDirectory, s.GIFFile));
        assertEquals(2.5, s.GIFScale, 0);
        assertArrayEquals(new int[] {3, 4, 10, 20, 30}, new int[] {s.GIFXPosition, s.GIFYPosition, s.BGRed, s.BGGreen, s.BGBlue});
    }

    @Test
    public void nothingEnteredAndNoOrABadGIFGiveDefaultsAPlainEngineAndADialog() throws Exception {
        FileUtils.cleanDirectory(cache);
        // A three-byte file that is not a decodable GIF, then on the next start no file at all;
        // both must still give an engine.
        FileUtils.writeStringToFile(new File(cache, "GifLiveWallpaper.gif"), "GIF", "UTF-8");
        assertNotNull(setWallpaper());
        new File(cache, "GifLiveWallpaper.gif").delete();
        assertNotNull(setWallpaper());
        assertEquals(new File(cache, "GifLiveWallpaper.gif"), new File(host.service.GIFDirectory, host.service.GIFFile));
        // The blank form stores a scale of 0, yet the service reports 1, with no settings files
        // left in the cleaned folder.
        assertEquals(1, host.service.GIFScale, 0);
        // Only the latest dialog, from the start with the file deleted, is checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(":_(", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Could not load GIF: "));
        assertEquals("Sorry.", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void settingsFilesColourScaleAndPlaceTheGIF() {
        setWallpaper();
        // The 4 x 4 GIF at scale 40, X 10 and Y 20.6 rounded to 21: pixels 400..559 and 840..999.
        assertArrayEquals(new int[] {background, Color.RED, Color.RED, background, background},
                new int[] {pixel(0, 0), pixel(400, 840), pixel(559, 999), pixel(399, 840), pixel(400, 839)});
    }

    @Test
    public void animatesWhileVisibleAndStopsWhenHiddenOrDestroyed() throws Exception {
        WallpaperService.Engine engine = setWallpaper();
        Set<Integer> seen = new HashSet<>();
        // The GIF lasts 300 ms: red for 100, then blue for 200.
        for (long end = System.currentTimeMillis() + 900; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            seen.add(pixel(400, 840));
        }
        // Set equality also proves the pixel never showed the background or any other colour.
        assertEquals(Set.of(Color.RED, Color.BLUE), seen);
        engine.onVisibilityChanged(false);
        assertPaintsNoMore();
        engine.onVisibilityChanged(true);
        // Runs the tasks queued by becoming visible again, so onDestroy meets an engine that is
        // drawing.
        shadowOf(getMainLooper()).idle();
        engine.onDestroy();
        assertPaintsNoMore();
    }

    private void assertPaintsNoMore() {
        // Erases to transparent; any later paint would put the opaque background colour at (0, 0),
        // which lies outside the GIF.
        host.bitmap.eraseColor(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, pixel(0, 0));
    }

    @Test
    public void missingOrBadSettingsFileGivesItsOwnDialogAndTheOthersApply() throws Exception {
        new File(cache, "GIFPositionX.txt").delete();
        FileUtils.writeStringToFile(new File(cache, "R.txt"), "red", "UTF-8");
        // Channels outside 0..255 become 0.
        FileUtils.writeStringToFile(new File(cache, "G.txt"), "300", "UTF-8");
        FileUtils.writeStringToFile(new File(cache, "B.txt"), "-1", "UTF-8");
        setWallpaper();
        // Two dialogs in all; the latest is about the colours.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Could not load image color settings: "));
        // With no X file the GIF starts at column 0 and spans 0..159 at scale 40, so column 160 is
        // background, which is black because every channel ends up 0.
        assertArrayEquals(new int[] {Color.RED, Color.BLACK}, new int[] {pixel(159, 999), pixel(160, 840)});
    }
}
