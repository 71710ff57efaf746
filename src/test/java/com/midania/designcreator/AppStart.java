/*
 * Starts the main activity the way the system would, with external storage reported as mounted. It
 * drains the main looper, then walks the view tree under the container to print every shown,
 * non-empty text. Finally it draws the decor view into a bitmap and saves it as a PNG.
 */
package com.midania.designcreator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: builds MainActivity as Android would, with storage mounted, prints the texts that the
 * Start page shows and writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The storage state is set before the activity is built, so that its creation already sees
        // storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Runs the work that start-up posted to the main looper, so that the views read below hold
        // their final texts.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.container);
        printTexts(root);
        View window = activity.getWindow().getDecorView();
        // Math.max keeps both sides at least 1 pixel, because createBitmap throws on a zero width
        // or height, as for a window that was never laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
    }

    /**
     * Depth-first and pre-order: a view's own text is printed before its children's. isShown also
     * needs every ancestor to be visible.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
