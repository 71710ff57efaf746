/*
 * Hosts a navigation drawer whose positions 0 to 3 swap the start, image settings, design tools
 * and properties pages into one container, and routes button URIs and option callbacks to page
 * changes, background tasks and tool icon updates. DesignTask runs opening, saving or exporting a
 * design through the application object off the UI thread, behind a progress dialog, then switches
 * to the design page or offers the export dialog. ExportCleanTask deletes exported PNG and PDF
 * files under the data folder and reports the space freed. The "isTerminated" preference is set in
 * onCreate and onStart and cleared in onStop and onDestroy, so a true value found at launch means
 * the last session never stopped, and the previous design is offered again. The exportPending flag
 * carries an export dialog that could not be shown over to the next onResume.
 */
package com.midania.designcreator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        ToolsDrawerFragment.ToolsDrawerCallbacks, DesignActionListener,
        ShapeOptionsFragment.ShapeChangedCallback, FileDialogFragment.OnPaletteTextListener, LineOptionsFragment.LineChangedCallback,
        CompletenessFragment.CompletenessChangedCallback, ClipboardFragment.ClipboardListener {
    // /////////////////////////////////////////////////////////////////////
    // Members
    // /////////////////////////////////////////////////////////////////////
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Text that updateActionBar puts in the action bar; starts as the activity title and is
     * replaced by setTitleForPage.
     */
    private CharSequence title;
    /**
     * Non-null only while the design tools page (drawer position 2) is selected; it decides the
     * fullscreen state and receives the icon updates from the option callbacks.
     */
    private DesignToolsFragment designFragment = null;
    /**
     * Set when showing the export dialog throws IllegalStateException; onResume then shows the
     * dialog and clears the flag.
     */
    private boolean exportPending = false;
    // /////////////////////////////////////////////////////////////////////
    // Class Methods
    // /////////////////////////////////////////////////////////////////////

    public static void showSpannedDialog(final Context context, final String title, final Spanned msg, final int icon, final boolean cancelable,
                                         final DialogInterface.OnClickListener listener) {
        // The OK button always runs the caller's listener; a Cancel button with no listener, which
        // only closes the dialog, is added only when the dialog is cancelable.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg).setCancelable(cancelable)
                .setPositiveButton("OK", listener).setTitle(title).setIcon(icon);
        if (cancelable)
            builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showTextDialog(final Context context, final String title, final String msg, final int icon, final boolean cancelable,
                               final DialogInterface.OnClickListener listener) {
        // Wraps the plain text so both dialog helpers share one builder path.
        showSpannedDialog(context, title, SpannedString.valueOf(msg), icon, cancelable, listener);
    }

    /**
     * Background job for one design operation: onPreExecute marks the application busy and shows
     * the progress dialog, doInBackground passes this task to the application so it can call
     * reportProgress and setErrorMessage, and onPostExecute reacts to the result and clears the
     * busy flag.
     */
    public class DesignTask extends AsyncTask<Void, String, Boolean> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        private String filePath = null;
        private String errorMessage = null;
        private DesignCreatorApplication app = null;
        private TaskMode mode;

        public DesignTask(final Context context, final String file, final TaskMode mode) {
            this.context = context;
            filePath = file;
            this.mode = mode;
            // Taken from the enclosing activity and cast, so the application must be a
            // DesignCreatorApplication.
            app = (DesignCreatorApplication)getApplicationContext();
        }

        // ///////////////////////////////////////////////////////////////////////////////////
        // AsyncTask Implementation API
        // ///////////////////////////////////////////////////////////////////////////////////

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("DesignTask", "Begin");
            // The result is true for SAVE in every case, true for OPEN only when design data was
            // loaded, and false for EXPORT when any exception escapes the export.
            switch (mode) {
                case OPEN:
                    app.openDesign(filePath, this);
                    // An open that leaves the design data empty counts as a failure, which turns
                    // off the page switch and allows the error toast.
                    return !app.getDesignData().isEmpty();
                case SAVE:
                    app.saveDesign(filePath, this);
                    break;
                case EXPORT:
                    try {
                        app.exportDesign(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    break;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // SAVE has no case here, so a save only clears the busy flag, closes the dialog and
            // may show an error message.
            switch (mode) {
                case OPEN:
                    if (result) {
                        // Zoom and paints are reset before the design tools page (drawer position
                        // 2) is selected, so the loaded design starts at the default view.
                        DesignView.resetZoom();
                        DesignView.initPaints(context);
                        selectPage(2);
                    }
                    break;
                case EXPORT:
                    if (result) {
                        try {
                            FileDialogFragment.newInstance(FileDialogFragment.FileAction.EXPORT)
                                    .show(getSupportFragmentManager(), "export_design_dialog");
                        } catch (IllegalStateException e) {
                            // The dialog cannot be shown now, so the request is kept and replayed
                            // by onResume.
                            exportPending = true;
                        }
                    } else {
                        DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.exportErrorLabel));
                    }
                    break;
            }
            // The busy flag is cleared whatever the mode or result, pairing with the set in
            // onPreExecute.
            app.setBusy(false);
            // A failure to dismiss is caught and logged so the error toast below still runs.
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The toast needs both a failed result and a message; a failed open with no message
            // set shows nothing.
            if (!result && errorMessage != null)
                DesignCreatorApplication.showToast(Gravity.CENTER, errorMessage);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the single string built by reportProgress.
            progressDialog.setMessage(values[0]);
        }

        // ///////////////////////////////////////////////////////////////////////////////////
        // Public API
        // ///////////////////////////////////////////////////////////////////////////////////

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void reportProgress(int progress) {
            // For example, a progress of 40 shows the progress label followed by ": 40%".
            publishProgress(getString(R.string.progressDialogLabel) + ": " + progress + "%");
        }

        // ///////////////////////////////////////////////////////////////////////////////////
        // Internal API
        // ///////////////////////////////////////////////////////////////////////////////////

        @Override
        protected void onPreExecute() {
            // Stays empty if the mode matches no case.
            String title = "";
            DesignCreatorApplication.runGc();
            // With no context the task returns before setting the busy flag or creating the
            // progress dialog.
            if (context == null) {
                Log.e("mContext", "mContext is null!");
                return;
            }
            switch (mode) {
                case OPEN:
                    title = getString(R.string.openDesignLabel);
                    break;
                case SAVE:
                    title = getString(R.string.saveDesignLabel);
                    break;
                case EXPORT:
                    title = getString(R.string.exportDesignLabel);
                    break;
            }
            app.setBusy(true);
            // Indeterminate and not cancelable, so the user cannot close the dialog; only
            // onPostExecute does.
            progressDialog = ProgressDialog.show(context, title, context.getString(R.string.progressDialogBody), true, false);
        }

    }

    /**
     * Frees space by deleting exported PNG and PDF files anywhere under the application data
     * folder, after the user confirms in onButtonPressed.
     */
    private class ExportCleanTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = null;
        /**
         * Sum of the sizes of the files that were really deleted; a failed delete adds nothing.
         */
        private long bytesFreed = 0l;
        private final String tempDir = DesignCreatorApplication.getDataDirPath();
        private final Context context;

        ExportCleanTask(Context ctx) {
            context = ctx;
        }

        /**
         * Walks the folder depth first and keeps files whose names end with ext; the match is case
         * sensitive, so ".PNG" is not found. File.listFiles returns null for a folder it cannot
         * read, and the loop then throws into doInBackground's catch.
         */
        private List<File> findFiles(File dir, String ext) {
            List<File> result = new ArrayList<>();
            for (File file : dir.listFiles()) {
                if (file.isDirectory())
                    result.addAll(findFiles(file, ext));
                else if (file.getName().endsWith(ext))
                    result.add(file);
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("ExportCleanTask", "Begin");
            try {
                final File tempDirFile = new File(tempDir);
                // Two full walks, one per extension; the PDF results are appended after the PNG
                // results.
                List<File> files = findFiles(tempDirFile, ".png");
                files.addAll(findFiles(tempDirFile, ".pdf"));
                for (final File file : files) {
                    Log.i("ExportCleanTask", "File: " + file.getAbsolutePath());
                    // The size is read before deleting because File.length reports 0 once the file
                    // is gone.
                    final long oldSize = file.length();
                    if (file.delete()) {
                        bytesFreed += oldSize;
                        Log.i("ExportCleanTask", "Delete succeeded!");
                    } else {
                        Log.i("ExportCleanTask", "Delete failed!");
                    }
                }
            } catch (Exception e) {
                // Any exception, including a folder that cannot be listed, ends the task with
                // false, and files already deleted stay deleted.
                return false;
            }
            Log.i("ExportCleanTask", "End");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // The total is reported in whole KiB. For example, 5000 bytes shows as 4. A folder that
            // could not be walked shows the delete error instead.
            DesignCreatorApplication.showToast(Gravity.CENTER, result ? getString(R.string.exportTempFilesDeletedMessage, bytesFreed / 1024)
                    : getString(R.string.deleteErrorLabel));
        }

        @Override
        protected void onPreExecute() {
            // With no context no progress dialog is made; onPostExecute checks for null before
            // dismissing.
            if (context == null)
                Log.e("mContext", "mContext is null!");
            else {
                final String title = getString(R.string.cleanTempTitle);
                progressDialog = ProgressDialog.show(context, title, getString(R.string.progressDialogBody), true, false);
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button ends the process; msg becomes
     * the dialog title and a fixed exit message the body.
     */
    private void showExitDialog(String msg, final int icon) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                System.exit(0);
            }
        };
        showTextDialog(this, msg, getString(R.string.exitMessage), icon, false, listener);
    }

    /**
     * Does nothing unless the "designWindowMaximized" preference is set. Called with
     * designFragment == null, so true shows the system bars and action bar on the other pages, and
     * false hides them on the design page.
     */
    private void applyFullscreen(boolean enable) {
        final DesignCreatorApplication app = (DesignCreatorApplication) getApplicationContext();
        final SharedPreferences prefs = app.getPrefs();
        final boolean maximized = prefs.getBoolean("designWindowMaximized", false);
        if (!maximized)
            return;

        final ActionBar actionBar = getSupportActionBar();
        final View decorView = getWindow().getDecorView();
        try {
            if (enable) {
                // The system UI flags need KitKat or later; older devices only show or hide the
                // action bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                actionBar.show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                actionBar.hide();
            }
        } catch (final NullPointerException npe) {
            // Do nothing
        }
    }

    /**
     * Reads a raw resource as text with the platform default charset; lines are joined with their
     * line breaks removed, and a read error returns null. Closing the reader in finally also
     * closes the resource stream.
     */
    public static String readRawResource(Context context, int resourceId) {
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        final StringBuilder body = new StringBuilder();

        try {
            while ((nextLine = bufferedReader.readLine()) != null)
                body.append(nextLine);
        } catch (final IOException e) {
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (final IOException ignored) {
            }
        }

        return body.toString();
    }

    // /////////////////////////////////////////////////////////////////////
    // Interface Methods
    // /////////////////////////////////////////////////////////////////////

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The design fragment reference is cleared first, so it stays set only when position 2
        // creates a new one.
        android.support.v4.app.Fragment fragment = null;
        designFragment = null;
        switch (position) {
            case 0:
                // Each page gets its position plus one, a one-based section number.
                fragment = StartFragment.newInstance(position + 1);
                break;
            case 1:
                fragment = ImageSettingsFragment.newInstance(position + 1,
                        DesignCreatorApplication.getImportUri());
                break;
            case 2:
                designFragment = DesignToolsFragment.newInstance(position + 1);
                fragment = designFragment;
                break;
            case 3:
                fragment = PropertiesFragment.newInstance(position + 1);
                break;
            default:
                break;
        }
        // Runs after the switch so it sees whether the new page is the design page.
        applyFullscreen(designFragment == null);
        if (fragment != null) {
            final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The new page replaces whatever is in the container.
            transaction.replace(R.id.container,fragment);
            transaction.commit();
        }
    }

    @Override
    public void onToolChanged(Uri uri) {
        // The setting reaches the design view only if it is found in the current layout; otherwise
        // the change is dropped.
        final DesignView view = (DesignView) findViewById(R.id.designView);
        if (view != null)
            view.onSettingChanged(uri);
    }

    @Override
    public void onButtonPressed(Uri uri) {
        // Button presses arrive as URIs with the scheme "button_pressed", the view id in decimal
        // as the scheme-specific part and, for the edit button, the design name as the fragment.
        boolean handled = false;
        try {
            // A null URI or scheme throws here and leaves handled false, so the press is ignored.
            handled = uri.getScheme().contentEquals("button_pressed");
        } catch (final NullPointerException ignored) {
        }
        if (handled) {
            int buttonId = Integer.parseInt(uri.getSchemeSpecificPart());
            switch (buttonId) {
                // New design and import both lead to the image settings page.
                case R.id.btn_newDesign:
                case R.id.btn_import:
                    selectPage(1);
                    break;
                // Confirming the image settings resets zoom and paints before moving to the design
                // tools page.
                case R.id.confirm_action_button:
                    DesignView.resetZoom();
                    DesignView.initPaints(this);
                    selectPage(2);
                    break;
                case R.id.btn_edit:
                    onOpenDesign(uri.getFragment());
                    break;
                case R.id.btn_add_custom_image:
                    // Export runs with no file path.
                    new DesignTask(this, null, TaskMode.EXPORT).execute();
                    break;
                case R.id.btn_save_custom_image:
                    // Cleanup asks for confirmation first; the task starts only from the OK
                    // button.
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            new ExportCleanTask(MainActivity.this).execute();
                        }
                    };
                    showTextDialog(this, getString(R.string.cleanTempTitle), getString(R.string.cleanupMessage), android.R.drawable.ic_dialog_info, true, listener);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The drawer fragment comes from the layout, so setContentView must run first.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        title = getTitle();

        // Set up the drawer.
        navigationDrawer.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        final DesignCreatorApplication app = (DesignCreatorApplication)getApplication();
        String state = Environment.getExternalStorageState();

        // Needs writable external storage; the data folder is a folder named after the app under
        // the public Pictures folder, with a "current" subfolder.
        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            final File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.applicationName));
            // The result of mkdirs is ignored, so a folder that already exists is fine.
            publicDir.mkdirs();
            DesignCreatorApplication.setDataDir(publicDir.getAbsolutePath());
            (new File(DesignCreatorApplication.getDataDirPath(), "current")).mkdirs();
        } else {
            // The exit dialog does not stop onCreate; the rest of the method still runs.
            showExitDialog(getString(R.string.sdCardErrorLabel), android.R.drawable.stat_notify_sdcard_usb);
        }
        // Handle intents which request file opening
        final Intent intent = getIntent();
        final String action = intent.getAction();
        // View and edit intents open the file at the data URI's path right away.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
            final String fullPath = intent.getData().getPath();
            if (fullPath != null) {
                new DesignTask(this, fullPath, TaskMode.OPEN).execute();
            }
        }
        final SharedPreferences prefs = app.getPrefs();
        // The old flag is read before it is overwritten; true means the last session never reached
        // onStop or onDestroy.
        final boolean terminated = prefs.getBoolean("isTerminated", false);
        prefs.edit().putBoolean("isTerminated", true).commit();
        // If the app was terminated improperly, offer to open the previous design
        if (terminated) {
            final String defaultName = DesignCreatorApplication.resolveDesignName(DesignCreatorApplication.getCurrentDir());
            // An empty name means there is no previous design to offer, so no dialog is shown.
            if (defaultName.isEmpty())
                return;
            // Kept because inside the listener "this" is the listener, not the activity.
            final MainActivity activity = this;
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    new DesignTask(activity, DesignCreatorApplication.designFilePath(defaultName), TaskMode.OPEN).execute();
                }
            };
            showTextDialog(this, getString(R.string.autoLoadLabel), getString(R.string.autoLoadMessage), android.R.drawable.ic_dialog_info, true, listener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is built only while the drawer is closed.
        if (!navigationDrawer.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            updateActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final DesignCreatorApplication app = (DesignCreatorApplication)getApplication();
        final SharedPreferences prefs = app.getPrefs();
        // Clearing the flag marks a normal shutdown, so the next launch offers no reload.
        prefs.edit().putBoolean("isTerminated", false).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the export dialog that onPostExecute could not show, then clears the request.
        if (exportPending) {
            final FileDialogFragment fragment = FileDialogFragment.newInstance(FileDialogFragment.FileAction.EXPORT);
            fragment.show(getSupportFragmentManager(), "export_design_dialog");
            exportPending = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final DesignCreatorApplication app = (DesignCreatorApplication)getApplication();
        final SharedPreferences prefs = app.getPrefs();
        // Set again on every start so a session that is killed while visible is detected at the
        // next launch.
        prefs.edit().putBoolean("isTerminated", true).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        final DesignCreatorApplication app = (DesignCreatorApplication)getApplication();
        final SharedPreferences prefs = app.getPrefs();
        // Cleared on every stop, so only a session ended before onStop leaves the flag set.
        prefs.edit().putBoolean("isTerminated", false).commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window gains focus, so the fullscreen state matches the current
        // page after dialogs or app switches.
        if (hasFocus) {
            applyFullscreen(designFragment == null);
        }
    }

    @Override
    public void onDeleteDesign(final String name) {
        // A design is a folder named after it in the data folder; nothing happens if that folder
        // does not exist.
        final File dir = new File(DesignCreatorApplication.getDataDirPath() + File.separator + name);
        if (dir.exists()) {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    boolean result = true;
                    // Deletes the folder's direct children, then the folder; result is false if
                    // any child delete fails, and a failed folder delete is forced to false by the
                    // throw.
                    try {
                        for (final File child : dir.listFiles())
                            result &= child.delete();
                        if (!dir.delete())
                            throw new Exception();
                    } catch (final Exception e) {
                        result = false;
                    }
                    // Uses the application context, and the toast names the design that was
                    // deleted or not.
                    Toast.makeText(DesignCreatorApplication.getAppContext(), (result ? getString(R.string.deleteSuccessLabel) : getString(R.string.deleteErrorLabel)) + ": " + name, Toast.LENGTH_SHORT).show();
                }
            };
            showTextDialog(this, getString(R.string.deleteDesignTitle), getString(R.string.deleteDesignMessage), 2131231833, true, listener);
        }
    }

    @Override
    public void onSaveDesign(final String name) {
        final File dir = new File(DesignCreatorApplication.getDataDirPath() + File.separator + name);
        // mkdirs returns false for a folder that already exists, so exists() keeps saving over an
        // existing design working.
        if (dir.mkdirs() || dir.exists()) {
            final String path = DesignCreatorApplication.designFilePath(name);
            // The save runs in the background, writing to the design file path built from the
            // name.
            new DesignTask(MainActivity.this, path, TaskMode.SAVE).execute();
        } else {
            DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.errorLabel) + " " + name);
        }
    }

    @Override
    public void onViewExport(String name) {
        // A null name is ignored.
        if (name == null)
            return;
        final File file = new File(DesignCreatorApplication.findDesignFile(name));
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String mimeType;
        // The MIME type comes from the current export option, PDF or any image type.
        if (DesignCreatorApplication.getExportOption() == DesignCreatorApplication.ExportOption.FILE_PDF)
            mimeType = "application/pdf";
        else
            mimeType = "image/*";
        // The file is shared as a file URI and opened by whatever app handles the view action.
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        startActivity(intent);
    }

    @Override
    public void onOpenDesign(String name) {
        // Builds the design file path from the name and opens it in the background.
        final String filePath = DesignCreatorApplication.designFilePath(name);
        new DesignTask(this, filePath, TaskMode.OPEN).execute();
    }

    @Override
    public void onShapeChanged(DrawnShape newShape) {
        // Icon updates are dropped when the design tools page is not showing.
        if (designFragment != null)
            designFragment.setShapeIcon(newShape);
    }

    @Override
    public void onLineModeChanged(LineOptionsFragment.LineMode item) {
        if (designFragment != null)
            designFragment.setLineIcon(item);
    }

    @Override
    public void onCompletenessModeChanged(CompletenessFragment.CompletenessMode item) {
        if (designFragment != null)
            designFragment.setStitchIcon(item);
    }

    @Override
    public void onClipModeChanged(ClipboardFragment.ClipMode item) {
        if (designFragment != null)
            designFragment.setClipboardIcon(item);
    }

    public void updateActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        // A missing action bar throws here, which is caught so the call does nothing.
        try {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        } catch (NullPointerException npe) {
            // Do nothing
        }
    }

    public void setTitleForPage(int page) {
        // Page numbers are one-based; any other value leaves the title unchanged.
        switch(page) {
            case 1:
                title = getString(R.string.title_fragment_first);
                break;
            case 2:
                title = getString(R.string.title_fragment_second);
                break;
            case 3:
                title = getString(R.string.title_fragment_third);
                break;
            case 4:
                title = getString(R.string.title_fragment_fourth);
                break;
        }
    }

    /**
     * Takes a zero-based drawer index and sets the title for index plus one; selectPage(2) selects
     * drawer item 2, the design tools page, with the third page title.
     */
    private void selectPage(int page) {
        navigationDrawer.selectItem(page);
        setTitleForPage(page + 1);
        updateActionBar();
    }

    /**
     * Chooses which work DesignTask does and how its result is handled.
     */
    private enum TaskMode {
        SAVE, OPEN, EXPORT
    }
}
