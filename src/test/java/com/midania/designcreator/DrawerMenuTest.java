/*
 * Drives MainActivity's options menu and drawer under Robolectric, checking that each menu item
 * opens the right screen, dialog or link, that Pro export copies saved designs, and that the
 * action bar follows the maximized-window setting. Each test starts its own activity through
 * AppDriver. The menu and confirm helpers act through the activity's and dialogs' shadows and then
 * call AppDriver.idle, so each assertion runs only after the action has been followed through.
 * Intents started by the activity are only recorded, so the tests build the target activity
 * themselves from the recorded intent.
 */
package com.midania.designcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    /**
     * Chooses the options-menu item with this id through the activity's shadow, then calls
     * AppDriver.idle so callers assert on the state after the click has been handled.
     */
    private static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        AppDriver.idle();
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog; call it only right after
     * a step that shows one, since the latest dialog may otherwise be an older one or null.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void settingsListTitlesShowTheirChoiceAndTexturedTilesIsRefused() {
        MainActivity activity = AppDriver.start();
        menu(activity, R.id.action_settings);
        // The shadow only records started intents; getNextStartedActivity takes the oldest one not
        // yet read, and the next line builds SettingsActivity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference screen is the fragment placed in the window's content container.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        ListPreference export = (ListPreference) screen.findPreference("exportOption");
        // A list preference's title ends with ": " followed by the label of its current choice.
        assertTrue(export.getTitle().toString().endsWith(": " + export.getEntry()));
        export.setValue("FILE_PDF");
        // Entry index 2 is expected to be the label for FILE_PDF, so the title must have changed
        // along with the value.
        assertTrue(export.getTitle().toString().endsWith(": " + export.getEntries()[2]));
        // The new value must also be what DesignCreatorApplication reports as the export option.
        assertEquals(DesignCreatorApplication.ExportOption.FILE_PDF, DesignCreatorApplication.getExportOption());

        CheckBoxPreference textured = (CheckBoxPreference) screen.findPreference("texturedTiles");
        android.widget.ListView list = screen.getView().findViewById(android.R.id.list);
        // Starts at the last row of the root adapter and walks back until it reaches the
        // textured-tiles checkbox; if that row is absent, position goes negative and the lookup
        // throws.
        int position = screen.getPreferenceScreen().getRootAdapter().getCount() - 1;
        while (list.getAdapter().getItem(position) != textured) position--;
        // Clicking the list row goes through the preference's own click handling, where the
        // refusal happens; calling setChecked directly would skip it.
        list.performItemClick(null, position, position);
        assertFalse(textured.isChecked());
        assertEquals(settings.getString(R.string.settings_textured_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAboutStoreRateAndCreditsDoWhatTheySay() throws Exception {
        MainActivity activity = AppDriver.start();
        menu(activity, R.id.action_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.webKit);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        // read returns -1 at end of stream, so a result above zero shows that the help asset
        // exists and is not empty.
        assertTrue(activity.getAssets().open("help.html").read() > 0);

        menu(activity, R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        // textOf reads the first view in the dialog's content, which must be a TextView holding
        // the version line.
        assertEquals("Design Creator 1.0", textOf(about));

        menu(activity, R.id.action_store);
        // The store item links to the Pro package and the rate item links to the app's own
        // package.
        assertEquals("market://details?id=com.example.designcreatorpro", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(activity, R.id.action_rate);
        assertEquals("market://details?id=com.example.designcreator", shadowOf(activity).getNextStartedActivity().getDataString());
        // With nothing on the device to open market links, neither item ends the app.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(activity, R.id.action_store);
        menu(activity, R.id.action_rate);
        assertFalse(activity.isFinishing());

        menu(activity, R.id.action_hidden_credits);
        // The credits message contains a size written as a number followed by " x"; the first such
        // number is taken.
        Matcher size = Pattern.compile("(\\d+) x").matcher(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(size.find());
        int n = Integer.parseInt(size.group(1));
        // An n by n square design must fit in memory and one of n + 10 must not. For example, if
        // the message reads "300 x", 300x300 fits and 310x310 does not.
        assertTrue(DesignCreatorApplication.hasMemoryFor(n, n, DesignCreatorApplication.Shape.SQUARE));
        assertFalse(DesignCreatorApplication.hasMemoryFor(n + 10, n + 10, DesignCreatorApplication.Shape.SQUARE));
    }

    /**
     * Casts the first child of the dialog's content to TextView; a dialog laid out otherwise makes
     * this throw.
     */
    private static String textOf(Dialog dialog) {
        TextView text = (TextView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return text.getText().toString();
    }

    @Test
    public void proExportCopiesEverySavedDesignUnderAFreeName() {
        // The controller is kept so the activity can be recreated partway through the test.
        ActivityController<MainActivity> controller = AppDriver.launch(null);
        MainActivity activity = controller.get();
        // Both storage permissions are granted before any export, so the export step runs without
        // a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No Pro data folder exists yet, so confirming export only shows the "no Pro" toast.
        menu(activity, R.id.action_exportImport);
        confirm();
        assertEquals(activity.getString(R.string.exportImport_no_pro), ShadowToast.getTextOfLatestToast());

        // Makes a 5x5 design and saves it under the name "rose", giving one saved design to copy.
        AppDriver.makeDesign(activity, null, 5, 5, 3, DesignCreatorApplication.Shape.SQUARE, false);
        activity.onSaveDesign("rose");
        AppDriver.idle();
        // The Pro folder's path is this app's data path with " Pro" appended; mkdirs returning
        // true shows it did not exist before.
        File pro = new File(DesignCreatorApplication.getDataDirPath() + " Pro");
        assertTrue(pro.mkdirs());
        // The first export copies the design as "rose". Because that name is then taken, the
        // second export writes "rose-1". Each export reports one copied design.
        for (String name : new String[]{"rose", "rose-1"}) {
            menu(activity, R.id.action_exportImport);
            confirm();
            assertTrue(name, new File(pro, name + File.separator + name + ".dcz").exists());
            assertEquals(activity.getString(R.string.design_export_complete, 1), ShadowToast.getTextOfLatestToast());
        }

        // The screen turns while the copy runs: its result still shows.
        List<Runnable> work = new ArrayList<>();
        // AsyncTasks now hand their work to this list instead of running it, so the copy stays
        // pending across the recreate below.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        menu(activity, R.id.action_exportImport);
        confirm();
        controller.recreate();
        // The held work runs only after the activity has been recreated, so the toast shows that
        // the result still reaches the user.
        work.forEach(Runnable::run);
        AppDriver.idle();
        assertEquals(activity.getString(R.string.design_export_complete, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerNamesTheLastDesignAndMaximizedWindowHidesTheBars() throws Exception {
        MainActivity activity = AppDriver.start();
        // commit writes the maximized flag at once, before the design is made and its page is
        // shown.
        AppDriver.app(activity).getPrefs().edit().putBoolean("designWindowMaximized", true).commit();
        AppDriver.makeDesign(activity, AppDriver.pictureFile(android.graphics.Bitmap.createBitmap(4, 4,
                android.graphics.Bitmap.Config.ARGB_8888)), 4, 4, 2, DesignCreatorApplication.Shape.SQUARE, false);
        // On the design page with the window maximized, the action bar is hidden; opening page 0
        // brings it back.
        assertFalse(activity.getSupportActionBar().isShowing());
        AppDriver.openPage(activity, 0);
        assertTrue(activity.getSupportActionBar().isShowing());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation, then rebuilds the options menu so the drawer's
        // selection text is refreshed before it is read.
        drawer.openDrawer(Gravity.START, false);
        activity.invalidateOptionsMenu();
        AppDriver.idle();
        TextView selection = activity.findViewById(R.id.selection_text);
        // The design made from the picture is named "current", and the drawer names it as the last
        // import.
        assertEquals("Last imported: current", selection.getText().toString());
    }
}
