package de.braterix.uhrzeitlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UhrzeitLiveWallpaperTest {
    private static final int PLACEHOLDER = 0xFF1950A0; // the corner of drawable/click

    private ActivityController<UhrzeitLiveWallpaper> controller;

    /** Starts the screen as the launcher does. */
    private UhrzeitLiveWallpaper start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(UhrzeitLiveWallpaper.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String text(UhrzeitLiveWallpaper screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Bitmap preview(UhrzeitLiveWallpaper screen) {
        ImageButton button = screen.findViewById(R.id.imageButton1);
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    @Test
    public void firstStartShowsVersionButtonAndPlaceholder() {
        UhrzeitLiveWallpaper screen = start();
        assertEquals("Version 1.0", text(screen, R.id.TextView));
        assertTrue(text(screen, R.id.button).endsWith("..."));
        assertEquals(PLACEHOLDER, preview(screen).getPixel(0, 0));
        assertEquals(screen.getString(R.string.picture_not_exists), ShadowToast.getTextOfLatestToast());
    }
}
