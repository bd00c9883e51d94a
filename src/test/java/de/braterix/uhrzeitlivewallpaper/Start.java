package de.braterix.uhrzeitlivewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the host's part, as a phone's launcher would. Robolectric opens the settings
 * screen with the launcher intent, then this prints what it shows and saves a picture of the
 * window to target/screen.png. Not a test: run it with mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Opens the screen with the launcher intent, as the host does; the tests start it here too. */
    static ActivityController<UhrzeitLiveWallpaper> launch() {
        // The controller goes through create, start, resume and visible, as a real launch would.
        // visible() attaches the window so the decor view gets laid out. Bitmap.createBitmap below
        // throws if the width or height is 0.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<UhrzeitLiveWallpaper> controller =
                Robolectric.buildActivity(UhrzeitLiveWallpaper.class, launch).create().start().resume().visible();
        // This runs the work that startup queued on the main looper, so toasts and posted view
        // changes are in place before callers read the screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch().get();

        System.out.println(text(screen, R.id.TextView));
        System.out.println("[" + text(screen, R.id.button) + "]");
        for (int id : new int[] {R.id.checkBox1, R.id.checkBox2}) {
            CheckBox box = screen.findViewById(id);
            System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
        }
        for (int id : new int[] {R.id.spinner1, R.id.spinner2, R.id.spinner3}) {
            Spinner spinner = screen.findViewById(id);
            System.out.println(spinner.getPrompt() + ": " + spinner.getSelectedItem());
        }
        System.out.println("Log: " + text(screen, R.id.TextViewLog));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory. Under Maven that is the module folder,
        // and the build has already created its target directory.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Throws ClassCastException if the id is not a TextView. Button and CheckBox extend TextView,
     * so both work here.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
