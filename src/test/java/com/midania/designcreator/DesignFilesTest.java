/*
 * Saves and reopens designs in the app's data folder through the Start page buttons and the dialog
 * fragments they show. The helpers find a dialog by its fragment tag, press its positive button
 * and then idle. They compare whole designs as a sorted text snapshot keyed by colour, so a round
 * trip can be checked with one equals. The tests cover palette, marks, lines and textures
 * surviving a save, refused names and sizes, a truncated file, deletion, the reopen offer, a VIEW
 * intent, autosave through its service, and the permission request.
 */
package com.midania.designcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Designs on disk: save, open, edit, delete, reopen after an unclean exit, open from another app, autosave. */
@RunWith(RobolectricTestRunner.class)
public class DesignFilesTest {
    /**
     * Both storage permissions are granted at once, so saving and opening do not stop at the
     * permission request that the last test walks through. The 12 by 8 rhombus design is what the
     * later assertions expect back.
     */
    private static MainActivity startWithDesign() {
        MainActivity activity = AppDriver.launch(null).get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.makeDesign(activity, null, 12, 8, 3, DesignCreatorApplication.Shape.RHOMBUS, false);
        return activity;
    }

    /**
     * Returns null when no fragment carries the tag, which lets the permission test check that no
     * save dialog was shown.
     */
    private static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * The idle lets the work posted by the click run before the caller asserts anything.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** Saves the current design from the Start page under the name. */
    private static void save(MainActivity activity, String name) {
        AppDriver.openPage(activity, 0);
        AppDriver.click(activity, R.id.btn_save);
        AlertDialog dialog = dialog(activity, "save_design_dialog");
        ((EditText) shadowOf(dialog).getView()).setText(name);
        ok(dialog);
    }

    /** Lists the designs with the Start page button, taps the row of the name and confirms; returns the rows. */
    private static List<String> choose(MainActivity activity, int button, String tag, String name) {
        AppDriver.openPage(activity, 0);
        AppDriver.click(activity, button);
        AlertDialog dialog = dialog(activity, tag);
        ListView list = dialog.findViewById(R.id.preview_list);
        List<String> rows = new ArrayList<>();
        // Only rows the ListView has created as children are inspected. A name that matches no row
        // selects nothing, yet the dialog is still confirmed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text_title);
            if (title.getText().toString().equals(name)) list.getChildAt(i).performClick();
            rows.add(title.getText().toString());
        }
        ok(dialog);
        return rows;
    }

    /** The palette, cells and lines of the current design, by colour. */
    private static Map<Integer, String> snapshot(DesignCreatorApplication app) {
        // TreeMap and TreeSet give a fixed order by colour and by item text, so two snapshots are
        // equal whenever the contents match, whatever the list order.
        Map<Integer, String> result = new TreeMap<>();
        PageStore data = app.getDesignData();
        for (Integer key : data.cellsByColor.keySet()) {
            TreeSet<String> items = new TreeSet<>();
            for (GridCell cell : data.cellsByColor.get(key)) items.add(cell.toString());
            // getOrDefault, because a colour need not have a list of lines.
            for (Line line : data.linesByColor.getOrDefault(key, new ArrayList<>())) {
                items.add(line.first + "-" + line.second + " " + line.getRadius());
            }
            result.put(key, items.toString());
        }
        for (PaletteColor entry : app.getColorEntries()) {
            // If a palette colour has no key in cellsByColor, result.get returns null and its text
            // begins with "null". For a textured colour, the pixel at 0, 0 of the bitmap is
            // recorded as well.
            result.put(entry.getColor(), result.get(entry.getColor()) + " icon " + entry.getIconIndex()
                    + (entry.getBitmap() == null ? "" : " texture " + entry.getBitmap().getPixel(0, 0)));
        }
        return result;
    }

    @Test
    public void saveThenOpenGivesTheDesignBack() {
        MainActivity activity = startWithDesign();
        DesignCreatorApplication app = AppDriver.app(activity);
        PageStore data = app.getDesignData();
        // Key 0 is Color.TRANSPARENT, the ground colour. The colour at index 1 receives the moved
        // cells.
        Integer color = app.getColorEntries().get(1).getColor();
        for (int i = 0; i < 5; i++) {
            // Moves the last five ground cells to that colour. i = 0, 2 and 4 mark a cell, so
            // three of the five are marked and two are not.
            GridCell cell = data.cellsByColor.get(0).remove(data.cellsByColor.get(0).size() - 1);
            cell.marked = i % 2 == 0;
            data.cellsByColor.get(color).add(cell);
        }
        // The end point 4.5, 3 checks that fractional coordinates and the radius survive the file.
        data.linesByColor.get(color).add(new Line(new PointF(1, 1), new PointF(4.5f, 3), 2));
        // A textured colour, added as a paste adds one.
        PaletteColor.saveBitmap(0xFF123456, Bitmap.createBitmap(new int[]{Color.RED}, 1, 1, Bitmap.Config.ARGB_8888));
        app.addColors(Arrays.asList(0xFF123456));
        // Gives the textured colour one cell, so its snapshot entry holds a real cell list and not
        // "null".
        data.cellsByColor.get(0xFF123456).add(data.cellsByColor.get(0).remove(0));
        Map<Integer, String> before = snapshot(app);

        save(activity, "first");
        assertTrue(new File(DesignCreatorApplication.getPreviewPath("first")).exists());
        // A different 20 by 20 square design replaces the current one, so the checks after opening
        // can only pass if the file was read.
        AppDriver.makeDesign(activity, null, 20, 20, 2, DesignCreatorApplication.Shape.SQUARE, false);

        // The open dialog lists exactly one row, the one for "first".
        assertEquals(Arrays.asList("first: 12x8x4"), choose(activity, R.id.btn_openDesign, "open_design_dialog", "first"));
        assertTrue(AppDriver.page(activity) instanceof DesignToolsFragment);
        assertEquals(12, DesignCreatorApplication.getGridWidthValue());
        assertEquals(8, DesignCreatorApplication.getGridHeight());
        assertEquals(DesignCreatorApplication.Shape.RHOMBUS, DesignCreatorApplication.getShape());
        assertEquals(before, snapshot(app));
    }

    @Test
    public void anEmptyNameAndAnOversizeDesignAreRefused() {
        MainActivity activity = startWithDesign();
        // A name of only a blank is refused like an empty one. Afterwards the data folder holds
        // "current" alone, so nothing was written.
        save(activity, " ");
        assertEquals(activity.getString(R.string.empty_design_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("current"), Arrays.asList(new File(DesignCreatorApplication.getDataDirPath()).list()));

        // The width is set directly to 251. Saving still writes the file, and only opening refuses
        // it with the limits toast, leaving the Start page shown.
        DesignCreatorApplication.setGridWidth(251);
        save(activity, "big");
        choose(activity, R.id.btn_openDesign, "open_design_dialog", "big");
        assertEquals(activity.getString(R.string.exceeds_limits), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.page(activity) instanceof StartFragment);
    }

    @Test
    public void aFileThatEndsBeforeItsAnnouncedCellsStillOpens() throws Exception {
        DesignCreatorApplication app = AppDriver.app(AppDriver.start());
        // A 2x2 design whose ground colour announces four cells and holds one.
        File file = new File(DesignCreatorApplication.designFilePath("short"));
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("short.dct"));
            out.write("#COLOR TABLE\n4294901760 0\n#DESIGN CONTENT\n2 2 SQUARE\n-1\t4\n0,0:0.0,0.0:false\n".getBytes());
        }
        // The design is opened on a daemon thread with a 10 second join. A reader that waits for
        // the missing cells then fails the isAlive check instead of hanging the run, and the
        // daemon flag lets the JVM exit even if the thread stays stuck.
        Thread open = new Thread(() -> app.openDesign(file.getPath(), null));
        open.setDaemon(true);
        open.start();
        open.join(10000);
        assertFalse(open.isAlive());
        assertEquals(2, DesignCreatorApplication.getGridWidthValue());
        // Only the one cell that was present is read into the ground colour.
        assertEquals(1, app.getDesignData().cellsByColor.get(0).size());
    }

    @Test
    public void deleteRemovesOnlyTheChosenDesign() {
        MainActivity activity = startWithDesign();
        save(activity, "first");
        save(activity, "second");
        choose(activity, R.id.btn_discard_saved_design, "delete_design_dialog", "first");
        // The delete dialog is followed by a confirmation alert, the latest one shown, which is
        // confirmed here.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.deleteSuccessLabel) + ": first", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(DesignCreatorApplication.getDataDirPath(), "first").exists());
        assertTrue(new File(DesignCreatorApplication.designFilePath("second")).exists());
    }

    @Test
    public void reopenIsOfferedAfterAnUncleanExitOnly() {
        MainActivity activity = startWithDesign();
        save(activity, "first");
        // The first activity is never stopped, as when the process is killed.
        ActivityController<MainActivity> next = AppDriver.launch(null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.autoLoadMessage), shadowOf(offer).getMessage().toString());
        ok(offer);
        assertTrue(AppDriver.page(next.get()) instanceof DesignToolsFragment);
        assertEquals("first", DesignCreatorApplication.getDesignName());

        // This time the activity goes through pause, stop and destroy. The next launch must show
        // no new alert, checked by identity against the latest dialog from before.
        next.pause().stop().destroy();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.launch(null);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDesignHandedOverByAnotherAppOpens() {
        MainActivity activity = startWithDesign();
        save(activity, "first");
        AppDriver.makeDesign(activity, null, 20, 20, 2, DesignCreatorApplication.Shape.SQUARE, false);
        Uri file = Uri.fromFile(new File(DesignCreatorApplication.designFilePath("first")));
        DesignCreatorApplication.setDataDir(null); // a new process: the data folder is not known yet
        // The VIEW intent carries a file URI of the saved design.
        MainActivity viewer = AppDriver.launch(new Intent(Intent.ACTION_VIEW, file)).get();
        assertTrue(AppDriver.page(viewer) instanceof DesignToolsFragment);
        assertEquals(12, DesignCreatorApplication.getGridWidthValue());
        assertEquals(DesignCreatorApplication.Shape.RHOMBUS, DesignCreatorApplication.getShape());
    }

    @Test
    public void autosaveWritesTheCurrentDesignAndEditReopensIt() {
        MainActivity activity = startWithDesign();
        DesignCreatorApplication app = AppDriver.app(activity);
        // The threshold is stored as the string "25", and commit writes it synchronously before
        // the actions are added. With this value, 25 actions start no service and the 26th starts
        // one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unsavedActions", "25").commit();
        Map<Integer, String> before = snapshot(app);
        for (int i = 0; i < 25; i++) app.addAction(new BatchAction());
        assertNull(shadowOf(app).peekNextStartedService());
        app.addAction(new BatchAction());
        // getNextStartedService also consumes the recorded intent.
        Intent intent = shadowOf(app).getNextStartedService();
        // The manifest declares the service for the action that the app sends.
        assertEquals(AutosaveService.class.getName(), app.getPackageManager().resolveService(
                new Intent(intent.getAction()).setPackage(app.getPackageName()), 0).serviceInfo.name);
        // The service is built from the recorded intent, and onHandleIntent is called directly on
        // the test thread.
        Robolectric.buildService(AutosaveService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(new File(DesignCreatorApplication.designFilePath("current")).exists());

        // The ground cells are cleared after the autosave, so Edit must reload "current" for the
        // snapshot to match.
        app.getDesignData().cellsByColor.get(0).clear();
        AppDriver.openPage(activity, 0);
        AppDriver.click(activity, R.id.btn_edit);
        assertTrue(AppDriver.page(activity) instanceof DesignToolsFragment);
        assertEquals(before, snapshot(app));
    }

    @Test
    public void storagePermissionIsAskedAndADenialShowsItsToast() {
        ActivityController<MainActivity> controller = AppDriver.launch(null);
        MainActivity activity = controller.get();
        AppDriver.makeDesign(activity, null, 12, 8, 3, DesignCreatorApplication.Shape.SQUARE, false);
        AppDriver.openPage(activity, 0);
        AppDriver.click(activity, R.id.btn_save);
        answer(controller, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        // After a denial, only the toast appears and no save dialog opens.
        assertNull(dialog(activity, "save_design_dialog"));

        AppDriver.click(activity, R.id.btn_save);
        // The permission is granted in the shadow application before the answer arrives, so the
        // check made on the result sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(controller, PackageManager.PERMISSION_GRANTED);
        assertNotNull(dialog(activity, "save_design_dialog"));
    }

    /** Answers the storage permission request as the system does: the activity pauses for its dialog, gets the result, resumes. */
    private static void answer(ActivityController<MainActivity> controller, int result) {
        ShadowActivity activity = shadowOf(controller.get());
        String[] asked = activity.getLastRequestedPermission().requestedPermissions;
        // Only the write permission is asked for.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        // Pausing, delivering the result to the activity that the request started, then resuming
        // follows the order in which a system permission dialog covers the activity.
        controller.pause();
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        controller.resume();
        AppDriver.idle();
    }
}
