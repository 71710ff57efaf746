/*
 * Checks the export flow from the design page: for each value of the exportOption preference,
 * making export files writes the expected PNG or PDF files, the export dialog lists them, choosing
 * a row starts a viewer intent, and the clean button deletes them. The listed, export and view
 * helpers work on the activity field, which the test sets before calling them. export relies on
 * listed, and view expects the export dialog that listed has just shown.
 */
package com.midania.designcreator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * Set by the test before any helper is called, since every helper reads it.
     */
    private MainActivity activity;

    /** Taps the button and returns the names that the export dialog it shows lists. */
    private List<String> listed(int button) {
        AppDriver.click(activity, button);
        // The export dialog's preview_list adapter holds file names as String items, read in
        // adapter order.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.preview_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /** Sets the export option, taps "Make export files" and returns what the export dialog lists. */
    private List<String> export(String option) {
        // commit stores the option synchronously, so the button pressed next already sees it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("exportOption", option).commit();
        List<String> names = listed(R.id.btn_add_custom_image);
        // The dialog shown after making the files is closed, then the export button must list
        // exactly the same names in the same order.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(names, listed(R.id.btn_export));
        return names;
    }

    /** In the shown export dialog, chooses the row and confirms; returns the viewer intent. */
    private Intent view(int row) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) dialog.findViewById(R.id.preview_list)).getChildAt(row).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The positive button must start an ACTION_VIEW intent, which the shadow records instead
        // of launching.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        return viewer;
    }

    @Test
    public void eachOptionWritesItsFilesWhichCanBeViewedAndCleaned() throws Exception {
        Bitmap picture = Bitmap.createBitmap(140, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 140; x++) {
            // The left half is red; the right half is blue on top and green below, so the picture
            // has three colors.
            for (int y = 0; y < 100; y++) picture.setPixel(x, y, x < 70 ? Color.RED : y < 50 ? Color.BLUE : Color.GREEN);
        }
        activity = AppDriver.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver.makeDesign(activity, AppDriver.pictureFile(picture), 140, 100, 5, DesignCreatorApplication.Shape.SQUARE, false);
        AppDriver.openPage(activity, 0);
        File dir = new File(DesignCreatorApplication.getDataDirPath(), "current");
        // Pixel size of one cell, the base for every expected image size below.
        int cell = DesignView.getSquareSizeBase();

        // Separate parts of 70x70 cells, named by their first cell, each with rulers: 192 pixels across, 96 down.
        List<String> listed = export("IMAGE_ARRAY");
        // The preview and the palette come first; the order of the parts is not fixed, so they are
        // compared as a set. Parts start at 0 and 70 along each axis, giving four files.
        assertEquals(Arrays.asList("current-preview.png", "current-palette.png"), listed.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("current-0x0.png", "current-0x70.png", "current-70x0.png",
                "current-70x70.png")), new HashSet<>(listed.subList(2, listed.size())));
        Bitmap part = BitmapFactory.decodeFile(new File(dir, "current-70x70.png").getPath());
        assertEquals(70 * cell + 192, part.getWidth());
        assertEquals(70 * cell + 96, part.getHeight());
        // Row 2 is the first part after the preview and the palette; its viewer intent carries the
        // file URI and an image type.
        Intent viewer = view(2);
        assertEquals(Uri.fromFile(new File(dir, listed.get(2))), viewer.getData());
        assertEquals("image/*", viewer.getType());

        // One image merged from 50x50 tiles (whose files go): rulers of 96 left and right, 48 top and bottom.
        assertEquals(Arrays.asList("current-preview.png", "current-palette.png", "current.png"), export("IMAGE_UNITED"));
        Bitmap united = BitmapFactory.decodeFile(new File(dir, "current.png").getPath());
        // Rulers sit on both sides: 140 cells plus 2 × 96 pixels across, and 100 cells plus 2 × 48
        // pixels down.
        assertEquals(140 * cell + 2 * 96, united.getWidth());
        assertEquals(100 * cell + 2 * 48, united.getHeight());
        // Exactly seven entries are left in the design folder after the merged export.
        assertEquals(7, dir.list().length);

        // A PDF: the sheet, the palette and one page a part.
        assertEquals(Arrays.asList("current.pdf"), export("FILE_PDF"));
        try (PDDocument pdf = Loader.loadPDF(new File(dir, "current.pdf"))) {
            // Two pages for the sheet and the palette, plus one page for each of the four 70x70
            // parts.
            assertEquals(2 + 4, pdf.getNumberOfPages());
        }
        viewer = view(0);
        assertEquals(Uri.fromFile(new File(dir, "current.pdf")), viewer.getData());
        assertEquals("application/pdf", viewer.getType());

        // Clean: every exported PNG and PDF goes, and the freed KiB are told.
        long bytes = 0;
        // Adds up the size of every file in the folder before cleaning, to predict the reported
        // amount.
        for (File file : dir.listFiles()) bytes += file.length();
        AppDriver.click(activity, R.id.btn_save_custom_image);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The amount is whole KiB rounded down: for example, 5000 bytes give 5000 / 1024 = 4, so
        // "4 KB freed.".
        assertEquals(bytes / 1024 + " KB freed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.list().length);
    }
}
