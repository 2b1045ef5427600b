/*
 * Collects the wallpaper settings from the form into static fields, then opens the system
 * live-wallpaper picker on GIFWallpaperService. The instance getters return those statics, so any
 * instance sees the values last submitted, whichever instance stored them. The static open points
 * at the activity now alive, which lets simpleDialog show an alert on a real window even when
 * called on an instance that has none.
 */
package com.zennorel.giflivewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

public class MainActivity extends Activity {

    // Static, as the service reads them through its own new MainActivity().
    static String GIFFile, GIFDirectory;
    static double GIFScale;
    static int GIFXPosition, GIFYPosition, BGRed, BGGreen, BGBlue;
    static MainActivity open; // the one on screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        open = this;
        findViewById(R.id.set_wallpaper).setOnClickListener(v -> {
            GIFFile = field(R.id.gif_name);
            GIFDirectory = field(R.id.gif_dir);
            // An empty field gives 0; text that is not a number throws NumberFormatException out
            // of the click handler before the picker opens.
            GIFScale = field(R.id.scale) == null ? 0 : Double.parseDouble(field(R.id.scale));
            GIFXPosition = number(R.id.x_position);
            GIFYPosition = number(R.id.y_position);
            BGRed = number(R.id.red);
            BGGreen = number(R.id.green);
            BGBlue = number(R.id.blue);
            startActivity(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(this, GIFWallpaperService.class)));
        });
    }

    @Override
    protected void onDestroy() {
        // Clears only when this instance is still the registered one, so a newer activity already
        // created keeps its reference.
        if (open == this) {
            open = null;
        }
        super.onDestroy();
    }

    private String field(int id) {
        String text = ((EditText) findViewById(id)).getText().toString().trim();
        // Because of the trim, a field holding only spaces counts as empty and gives null.
        return text.isEmpty() ? null : text;
    }

    private int number(int id) {
        // Empty gives 0, so 0 is what an untouched X, Y or colour field stores; "12" gives 12, and
        // "1.5" throws NumberFormatException.
        return field(id) == null ? 0 : Integer.parseInt(field(id));
    }

    public String varGIF() { return GIFFile; }
    public String varGIFDir() { return GIFDirectory; }
    public double scaleGIF() { return GIFScale; }
    public int XpositionGIF() { return GIFXPosition; }
    public int YpositionGIF() { return GIFYPosition; }
    public int RedBg() { return BGRed; }
    public int GreenBg() { return BGGreen; }
    public int BlueBg() { return BGBlue; }

    // Shown on the open MainActivity, as the service's own has no window.
    public void simpleDialog(String title, String message, String button) {
        // With no activity alive, the dialog is dropped without notice.
        if (open != null) {
            new AlertDialog.Builder(open).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
        }
    }
}
