/*
 * Robolectric tests that open the wallpaper settings screen with the same launcher intent the host
 * uses, then check its views, toasts, started intents and saved preferences. Each test reaches the
 * screen through start(), which keeps the controller, so that saved() and the lifecycle calls act
 * on the latest activity. Settings are checked by stopping the screen, reading its preferences,
 * then starting a new screen and checking what it shows. picture() and noPicture() write a file
 * that the Images provider reports as an image's DATA column, so the pick path and the start-up
 * path read a real, broken or missing file.
 */
package de.braterix.uhrzeitlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode gives bitmaps real pixels, which the getPixel checks below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UhrzeitLiveWallpaperTest {
    /**
     * Pixel (0,0) of a preview is compared with this colour to tell that no picture was loaded;
     * the red and green test pictures differ from it.
     */
    private static final int PLACEHOLDER = 0xFF1950A0; // the corner of drawable/click

    /**
     * Replaced by every start(); after destroy, start() must run again before saved() or another
     * lifecycle call.
     */
    private ActivityController<UhrzeitLiveWallpaper> controller;

    private UhrzeitLiveWallpaper start() {
        controller = Start.launch();
        return controller.get();
    }

    /**
     * The cast expects the preview button to hold a BitmapDrawable and throws ClassCastException
     * otherwise.
     */
    private static Bitmap preview(UhrzeitLiveWallpaper screen) {
        ImageButton button = screen.findViewById(R.id.imageButton1);
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    @Test
    public void firstStartShowsVersionButtonAndPlaceholder() {
        // No path is saved on a first start, so the screen shows the placeholder and the
        // picture_not_exists toast.
        UhrzeitLiveWallpaper screen = start();
        assertEquals("Version 1.0", Start.text(screen, R.id.TextView));
        assertTrue(Start.text(screen, R.id.button).endsWith("..."));
        assertEquals(PLACEHOLDER, preview(screen).getPixel(0, 0));
        assertEquals(screen.getString(R.string.picture_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adLoadedMakesImageTransparentAndMovesItDown() {
        UhrzeitLiveWallpaper screen = start();
        ImageView image = screen.findViewById(R.id.imageView2);
        Drawable placeholder = image.getDrawable();
        AdView banner = screen.findViewById(R.id.adView);

        // A failed ad must leave the image alone; assertSame checks the very drawable object, not
        // just its look.
        banner.getAdListener().onAdFailedToLoad(3);
        assertSame(placeholder, image.getDrawable());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) image.getLayoutParams()).topMargin);

        // Once an ad loads, the image gets a bitmap whose corner is fully transparent and a top
        // margin of 100.
        banner.getAdListener().onAdLoaded();
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(100, ((ViewGroup.MarginLayoutParams) image.getLayoutParams()).topMargin);
    }

    @Test
    public void buttonOpensWallpaperChooserAndItsResultClearsTheLog() {
        UhrzeitLiveWallpaper screen = start();
        Bitmap before = preview(screen);
        ((TextView) screen.findViewById(R.id.TextViewLog)).setText("Fehler");

        // The button starts the live wallpaper chooser for a result and does not open it directly.
        screen.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.intent.getAction());

        // A RESULT_OK with no data must clear the log set above to "Fehler" and keep the same
        // preview bitmap, so it is not handled as a picture pick.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("", Start.text(screen, R.id.TextViewLog));
        assertSame(before, preview(screen));
    }

    @Test
    public void checkboxesAreSavedOnStopAndShownOnNextStart() {
        UhrzeitLiveWallpaper screen = start();
        screen.findViewById(R.id.checkBox1).performClick();
        screen.findViewById(R.id.checkBox2).performClick();
        // The boxes are written only on stop, as the strings "true" and "false" under MitBild and
        // SchriftBalken.
        controller.pause().stop();
        assertEquals("true", saved("MitBild"));
        assertEquals("true", saved("SchriftBalken"));

        // A new activity reads the stored values back; the second round of clicks flips both boxes
        // back to false.
        controller.destroy();
        screen = start();
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBox2)).isChecked());

        screen.findViewById(R.id.checkBox1).performClick();
        screen.findViewById(R.id.checkBox2).performClick();
        controller.pause().stop();
        assertEquals("false", saved("MitBild"));
        assertEquals("false", saved("SchriftBalken"));
    }

    @Test
    public void spinnerColoursAreSavedOnStopAndSelectedOnNextStart() {
        String[] background = {"schwarz", "grau", "weiss", "lcd"};
        String[] font = {"gelb", "weiss", "grau", "schwarz"};
        int[] spinners = {R.id.spinner1, R.id.spinner2, R.id.spinner3};
        // Runs from 3 down to 0, so each round saves a value different from the one before; for
        // example index 3 saves "lcd" as background and bar colour and "schwarz" as font colour.
        for (int index = 3; index >= 0; index--) {
            UhrzeitLiveWallpaper screen = start();
            for (int id : spinners) {
                ((Spinner) screen.findViewById(id)).setSelection(index);
            }
            // Lets work posted by setSelection run before stop, so the selections are saved.
            ShadowLooper.idleMainLooper();
            controller.pause().stop();
            assertEquals(background[index], saved("HintergrundFarbe"));
            assertEquals(font[index], saved("SchriftFarbe"));
            assertEquals(background[index], saved("BalkenFarbe"));
            controller.destroy();

            screen = start();
            for (int id : spinners) {
                assertEquals(index, ((Spinner) screen.findViewById(id)).getSelectedItemPosition());
            }
            // Destroying here makes the next round's start() build a fresh activity.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pickedPictureBecomesPreviewAndItsPathIsSaved() throws Exception {
        UhrzeitLiveWallpaper screen = start();
        ImageButton gallery = screen.findViewById(R.id.imageButton1);
        // Without the permission, the first click asks for READ_EXTERNAL_STORAGE instead of
        // starting the pick.
        gallery.performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(4, shadowOf(screen).getNextStartedActivityForResult().requestCode); // not the pick

        // With the permission granted, the same click starts ACTION_PICK on external images.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        gallery.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Images.path = picture(80, 40, Color.RED);
        Robolectric.setupContentProvider(Images.class, "media");
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Bitmap shown = preview(screen);
        // The 80x40 landscape picture is scaled to a quarter of the 720x1560 screen: 1560/4 = 390
        // wide and 720/4 = 180 high.
        assertEquals(390, shown.getWidth()); // a quarter of the 720x1560 screen, landscape
        assertEquals(180, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(0, 0));
        // The path is read before any stop, so a successful pick saves it at once.
        assertEquals(Images.path, saved("Pfad"));

        // No provider serves "nirgends", so the pick fails: the log shows an Exception and the
        // preview keeps the same bitmap.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nirgends/1")));
        assertTrue(Start.text(screen, R.id.TextViewLog).contains("Exception"));
        assertSame(shown, preview(screen));

        // A cancelled pick clears the log left by the failed one.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", Start.text(screen, R.id.TextViewLog));

        // The provider still reports the same path, but the file no longer decodes, so the
        // placeholder comes back.
        noPicture(Images.path);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(PLACEHOLDER, preview(screen).getPixel(0, 0));

        // With a null DATA value the placeholder is shown, and stopping then saves Pfad as an
        // empty string, not removes it.
        Images.path = null; // the provider has no file for this picture
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertEquals(PLACEHOLDER, preview(screen).getPixel(0, 0));
        controller.pause().stop();
        assertEquals("", saved("Pfad"));
    }

    @Test
    public void savedPictureIsShownOnNextStartOnlyWithPermissionAndFile() throws Exception {
        String path = picture(40, 80, Color.GREEN);
        // Activity.getPreferences uses a file named after the activity's local class name, so this
        // file is the one saved() reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("UhrzeitLiveWallpaper", Context.MODE_PRIVATE)
                .edit().putString("Pfad", path).commit();

        UhrzeitLiveWallpaper screen = start();
        // Without the permission the saved picture is not read: a no_permission toast and the
        // placeholder.
        assertEquals(screen.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(PLACEHOLDER, preview(screen).getPixel(0, 0));
        controller.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The 40x80 portrait picture gets the swapped size, 180 wide and 390 high.
        Bitmap shown = preview(start());
        assertEquals(180, shown.getWidth()); // portrait
        assertEquals(390, shown.getHeight());
        assertEquals(Color.GREEN, shown.getPixel(0, 0));
        controller.pause().stop().destroy();

        // A file that does not decode falls back to the placeholder.
        noPicture(path);
        assertEquals(PLACEHOLDER, preview(start()).getPixel(0, 0));
        controller.pause().stop().destroy();

        // A deleted file gives the picture_not_exists toast, as on a first start.
        new File(path).delete();
        screen = start();
        assertEquals(screen.getString(R.string.picture_not_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(PLACEHOLDER, preview(screen).getPixel(0, 0));
    }

    /**
     * Returns null for a missing key, so an empty-string check tells a saved empty path from no
     * path.
     */
    private String saved(String key) {
        return controller.get().getPreferences(Context.MODE_PRIVATE).getString(key, null);
    }

    /** Writes a one-coloured PNG of the given size and returns its path. */
    private static String picture(int width, int height, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // Every call writes the same bild.png in the app files directory, so a later picture
        // replaces an earlier one.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bild.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Overwrites the picture at the given path with text, which no decoder reads as a picture. */
    private static void noPicture(String path) throws Exception {
        // The file stays in place, so this case differs from a missing file.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("kein Bild".getBytes());
        }
    }

    /** The host's media provider: answers every image with the DATA column of {@link #path}. */
    public static class Images extends ContentProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider; null yields a row
         * whose DATA is null.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Uri, projection and selection are ignored: every query returns one row holding the
         * current path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        /**
         * Only queries are needed; the other operations change nothing and return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
