/*
 * Live wallpaper service that collects a GIF name, folder, scale, offset and background colour,
 * then decodes the GIF and animates it. Most values come first from a MainActivity instance. When
 * no folder comes back, the external cache directory is used, and scale, offset and colour are
 * read from text files there. The inner engine reads the service's fields on every frame, so those
 * fields are state shared between the service and the engine. While the wallpaper is visible, the
 * engine redraws on a Handler loop.
 */
package com.zennorel.giflivewallpaper;

import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class GIFWallpaperService extends WallpaperService {

    /**
     * A MainActivity built with new here; every setting read and every error dialog in this
     * service goes through this one instance.
     */
    MainActivity mActivity = new MainActivity();

    public String GIFFile;
    public String GIFDirectory;
    public String TXTdata;
    public double GIFScale;
    public int GIFYPosition;
    public int GIFXPosition;
    public int BGRed;
    public int BGGreen;
    public int BGBlue;

    /**
     * Steps run in a fixed order: activity values, scale floor, name default, folder default with
     * file overrides, colour clamp, then decoding.
     */
    public Engine onCreateEngine() {

        GIFFile = mActivity.varGIF();
        GIFDirectory = mActivity.varGIFDir();
        GIFScale = mActivity.scaleGIF();
        GIFXPosition = mActivity.XpositionGIF();
        GIFYPosition = mActivity.YpositionGIF();
        Log.d("NativeActivity","GIFScale: " + GIFScale);
        Log.d("NativeActivity","GIFXPosition: " + GIFXPosition);
        Log.d("NativeActivity","GIFYPosition: " + GIFYPosition);
        BGRed = mActivity.RedBg();
        BGGreen = mActivity.GreenBg();
        BGBlue = mActivity.BlueBg();

        // Any scale below 1, including 0 and negatives, becomes 1. A scale read from GIFScale.txt
        // later is not checked here.
        if(GIFScale < 1){
            Log.d("NativeActivity", "GIFScale was null. Setting to default.");
            GIFScale = 1;
        }

        if(GIFFile == null){
            Log.d("NativeActivity", "GIFFile was null. Using default GIF to avoid error.");
            GIFFile = "GifLiveWallpaper.gif";
        }//default

        // The text files are read only in this branch. When the activity supplies a folder, the
        // activity's scale, position and colour values are kept.
        if(GIFDirectory == null){
            Log.d("NativeActivity", "GIFDirectory was null. Using default location to avoid error.");
            try {
                GIFDirectory = getExternalCacheDir().getAbsolutePath();
                Log.d("NativeActivity", GIFDirectory + "/" + GIFFile);
            } catch (Exception e) {
                Log.d("NativeActivity", "Error: " + e);
                mActivity.simpleDialog(":_(", "Error: " + e, "Sorry.");
            }
            Log.d("NativeActivity", GIFDirectory + "/" + GIFFile);
            try {
                // Each file has its own try, so one missing or unparsable file leaves only that
                // field at its activity value. For example, a GIFScale.txt holding "2.5" sets the
                // scale to 2.5.
                TXTdata = FileUtils.readFileToString(new File(GIFDirectory + "/", "GIFScale.txt"));
                Log.d("NativeActivity", "Content of GIFScale.txt: " + TXTdata);
                GIFScale = Float.valueOf(TXTdata);
            } catch (Exception e) {
                Log.d("NativeActivity", "Could not load GIFScale.txt: " + e);
                mActivity.simpleDialog(":_(", "Could not load image scale settings: " + e, "Sorry.");
            }
            try {
                TXTdata = FileUtils.readFileToString(new File(GIFDirectory + "/", "GIFPositionX.txt"));
                Log.d("NativeActivity", "Content of GIFPositionX.txt: " + TXTdata);
                // Math.round on a float gives an int: "10.6" becomes 11 and "-0.5" becomes 0.
                GIFXPosition = Math.round(Float.valueOf(TXTdata));
            } catch (Exception e) {
                Log.d("NativeActivity", "Could not load GIFPositionX.txt: " + e);
                mActivity.simpleDialog(":_(", "Could not load image position settings: " + e, "Sorry.");
            }
            try {
                TXTdata = FileUtils.readFileToString(new File(GIFDirectory + "/", "GIFPositionY.txt"));
                Log.d("NativeActivity", "Content of GIFPositionY.txt: " + TXTdata);
                GIFYPosition = Math.round(Float.valueOf(TXTdata));
            } catch (Exception e) {
                Log.d("NativeActivity", "Could not load GIFPositionY.txt: " + e);
                mActivity.simpleDialog(":_(", "Could not load image position settings: " + e, "Sorry.");
            }
            try {
                TXTdata = FileUtils.readFileToString(new File(GIFDirectory + "/", "R.txt"));
                Log.d("NativeActivity", "Content of R.txt: " + TXTdata);
                // A value such as "300" is accepted here and reset to 0 by the range check further
                // down.
                BGRed = Math.round(Float.valueOf(TXTdata));
            } catch (Exception e) {
                Log.d("NativeActivity", "Could not load R.txt: " + e);
                mActivity.simpleDialog(":_(", "Could not load image color settings: " + e, "Sorry.");
            }
            try {
                TXTdata = FileUtils.readFileToString(new File(GIFDirectory + "/", "G.txt"));
                Log.d("NativeActivity", "Content of G.txt: " + TXTdata);
                BGGreen = Math.round(Float.valueOf(TXTdata));
            } catch (Exception e) {
                Log.d("NativeActivity", "Could not load G.txt: " + e);
                mActivity.simpleDialog(":_(", "Could not load image color settings: " + e, "Sorry.");
            }
            try {
                TXTdata = FileUtils.readFileToString(new File(GIFDirectory + "/", "B.txt"));
                Log.d("NativeActivity", "Content of B.txt: " + TXTdata);
                BGBlue = Math.round(Float.valueOf(TXTdata));
            } catch (Exception e) {
                Log.d("NativeActivity", "Could not load B.txt: " + e);
                mActivity.simpleDialog(":_(", "Could not load image color settings: " + e, "Sorry.");
            }
        }

        // Runs after the file reads, so channels from either source outside 0..255 fall back to 0
        // before drawARGB uses them.
        if(BGRed < 0 || BGRed > 255){
            BGRed = 0;
        }

        if(BGGreen < 0 || BGGreen > 255){
            BGGreen = 0;
        }

        if(BGBlue < 0 || BGBlue > 255){
            BGBlue = 0;
        }

        Movie movie;

        try {

            // The 16384-byte buffer and the mark let the stream be reset anywhere within its first
            // 16384 bytes.
            InputStream gif = new BufferedInputStream(new FileInputStream(new File(GIFDirectory + "/", GIFFile)), 16384);
            gif.mark(16384);

            movie = Movie.decodeStream(gif);
            gif.close();
            // decodeStream gives null for data it cannot decode. Throwing here sends that case to
            // the same catch as a missing file.
            if (movie == null) {
                throw new IOException(GIFFile + " is not a GIF");
            }
            return new GIFWallpaperEngine(movie);

        } catch (IOException e) {
            Log.d("NativeActivity", "Could not load GIF: " + e);
            mActivity.simpleDialog(":_(", "Could not load GIF: " + e, "Sorry.");
            // If the GIF cannot be opened or decoded, a plain engine is returned.
            return new Engine();
        }

    }

    /**
     * Holds the decoded Movie and, while visible, draws one frame per Handler callback.
     */
    private class GIFWallpaperEngine extends Engine {

        /**
         * 20 ms between frames is about 50 redraws per second.
         */
        private final int frameDuration = 20; // Time in msecs between frame refreshes
        private SurfaceHolder holder;
        private Movie movie;
        private boolean visible;
        private Handler handler;

        public GIFWallpaperEngine(Movie movie) {
            this.movie = movie;
            handler = new Handler();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
        }

        /**
         * The same Runnable object is posted each time, so removeCallbacks can cancel whichever
         * frame is pending.
         */
        private Runnable drawGIF = new Runnable() {
            public void run() {
                draw();
            }
        };

        /**
         * The canvas is scaled before the movie is drawn, so the offset is scaled too. With scale
         * 2 and X 10, the GIF's left edge lands at 20 pixels.
         */
        private void draw() {
            if (visible) {
                Canvas canvas = holder.lockCanvas();
                canvas.save();
                // Fully opaque fill clears the previous frame before the GIF is drawn over it.
                canvas.drawARGB(255, BGRed, BGGreen, BGBlue);
                canvas.scale((float) GIFScale, (float) GIFScale);
                movie.draw(canvas, GIFXPosition, GIFYPosition);
                canvas.restore();
                holder.unlockCanvasAndPost(canvas);

                try {
                    // Wall-clock time modulo the GIF length picks the frame for the next draw.
                    // With duration 1500 and a clock ending in 3200, the time is 200. A zero
                    // duration makes the modulo throw ArithmeticException, which the catch
                    // handles.
                    movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
                } catch (Exception e) {
                    Log.d("NativeActivity", "Error: " + e);
                    mActivity.simpleDialog(":_(", "Error: " + e, "Sorry.");
                }

                // Removing before posting keeps at most one frame pending, even when draw was
                // started by onVisibilityChanged while another was queued.
                handler.removeCallbacks(drawGIF);
                handler.postDelayed(drawGIF, frameDuration);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The flag is set before posting because draw checks it. After hiding, a frame that
            // still runs draws nothing and schedules nothing, which ends the loop.
            this.visible = visible;
            if (visible) {
                handler.post(drawGIF);
            } else {
                handler.removeCallbacks(drawGIF);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels the pending frame so draw does not run on a destroyed engine.
            handler.removeCallbacks(drawGIF);
        }

    }
}
