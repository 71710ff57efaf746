package com.midania.designcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the real app as a user would: starts MainActivity with storage mounted, opens drawer pages,
 * fills in the design settings page and taps.
 */
final class AppDriver {
    private AppDriver() {
    }

    static MainActivity start() {
        return launch(null).get();
    }

    /** Starts MainActivity with the intent (or none), keeping its controller. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // Set before the activity is built, so storage reads as mounted from the first start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs in place, so a task is done when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Several passes, because work posted while idling (such as a task posting its result)
        // needs another pass. Five is a fixed bound.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static DesignCreatorApplication app(Activity activity) {
        return (DesignCreatorApplication) activity.getApplication();
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the drawer's entry for the page at position (0 to 3). */
    static void openPage(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.drawer_list_view);
        // getChildAt counts only the rows on screen, so the page's entry must be visible.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Writes a picture to a PNG file and returns its Uri. */
    static Uri pictureFile(Bitmap picture) throws IOException {
        // A temporary file outside the app's folders; nothing here deletes it.
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** On the Start page, imports the picture (as the system picker returns it) or starts a blank design. */
    static void openSettings(MainActivity activity, Uri picture) {
        if (picture == null) {
            click(activity, R.id.btn_newDesign);
        } else {
            // Sends the result straight to the page with request code 1, which must match the code
            // the Start page expects.
            page(activity).onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture));
            idle();
        }
    }

    /** Fills in the design settings page and confirms. */
    static void confirmSettings(MainActivity activity, int width, int height, int colors,
                                DesignCreatorApplication.Shape shape, boolean dither) {
        // Aspect locking is turned off first so that both typed sizes stand. The spinner index is
        // the Shape ordinal, so both orders must match.
        CheckedTextView aspect = activity.findViewById(R.id.ImageUseAspectCheck);
        if (aspect.isChecked()) aspect.performClick();
        ((EditText) activity.findViewById(R.id.ImageWidthText)).setText(String.valueOf(width));
        ((EditText) activity.findViewById(R.id.ImageHeightText)).setText(String.valueOf(height));
        ((EditText) activity.findViewById(R.id.ColorCountEditText)).setText(String.valueOf(colors));
        ((Spinner) activity.findViewById(R.id.shape_spinner)).setSelection(shape.ordinal());
        CheckedTextView dithering = activity.findViewById(R.id.useDithering);
        // Clicks only when the state differs, since each click toggles it.
        if (dithering.isChecked() != dither) dithering.performClick();
        idle();
        click(activity, R.id.confirm_action_button);
    }

    static void makeDesign(MainActivity activity, Uri picture, int width, int height, int colors,
                           DesignCreatorApplication.Shape shape, boolean dither) {
        openSettings(activity, picture);
        confirmSettings(activity, width, height, colors, shape, dither);
    }

    /** Sends a one-finger touch to the view at the view's own coordinates. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Meta state is 0. The event is recycled after dispatch, so the view must not keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
