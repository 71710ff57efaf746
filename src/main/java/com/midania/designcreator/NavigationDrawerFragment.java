/*
 * Runs the navigation drawer: a four-entry list whose selection is kept in currentPosition, saved
 * across recreation and reported to the host activity through NavigationDrawerCallbacks. It also
 * shows the global options menu while the drawer is open. The activity must call setUp after the
 * view exists. Until then drawerLayout and drawerToggle are null; selectItem, isDrawerOpen and
 * onCreateOptionsMenu check for that, while onConfigurationChanged and onOptionsItemSelected
 * assume setUp has run. The export item checks storage permissions and may request them with code
 * 111, deferring the confirmation dialog to onResume. Confirming runs ExportTask, which copies
 * each saved design and its preview into the Pro data directory off the main thread.
 */
package com.midania.designcreator;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NavigationDrawerFragment extends android.support.v4.app.Fragment {

	private ListView drawerListView;
	private TextView selectionText;
	private View fragmentContainerView;
	private NavigationDrawerCallbacks callbacks;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Index into the four-entry drawer list; 0 until it is restored from the saved state or
	 * changed by selectItem.
	 */
	private int currentPosition = 0;
	/**
	 * True when onCreate received a saved state; setUp then does not open the drawer
	 * automatically.
	 */
	private boolean fromSavedInstanceState;
	/**
	 * Mirrors the navigation_drawer_learned preference; once the drawer has been opened it becomes
	 * true and setUp stops opening the drawer on launch.
	 */
	private boolean userLearnedDrawer;
	/**
	 * Holds 111 between a granted permission result and the next onResume, which shows the export
	 * confirmation and resets it to 0.
	 */
	private int pendingPermissionRequest = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that is not an Activity is ignored and callbacks stays null, so selections are
		// then not reported.
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		// An Activity that does not implement NavigationDrawerCallbacks fails at attach time with
		// a clearer message.
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the selection is restored, so setUp can decide whether to open the drawer on
		// first launch.
		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedInstanceState = true;
		}
		// Runs before any view exists, so the list and drawer are skipped here; the list is
		// checked later in onCreateView from currentPosition.
		selectItem(currentPosition);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The global menu, the standard action bar title and the selection text appear only while
		// the drawer is open; when it is closed nothing is added here.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			setupActionBar();
			updateSelectionText();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation_drawer_fragment, container, false);
		selectionText = (TextView) view.findViewById(R.id.selection_text);
		drawerListView = (ListView) view.findViewById(R.id.drawer_list_view);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// The list uses the action bar's themed context and four fixed titles, so clicks only pass
		// positions 0 to 3 to selectItem.
		drawerListView.setAdapter(new ArrayAdapter(getActionBar().getThemedContext(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, new String[]{getString(R.string.title_section1),
						getString(R.string.title_section2), getString(R.string.title_section3), getString(R.string.title_section4),}));
		// Restores the check mark for a selection made before the view existed, such as the one
		// from onCreate.
		drawerListView.setItemChecked(currentPosition, true);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so selectItem stops reporting to an activity that is gone.
		callbacks = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requires setUp to have run, since drawerToggle is created there.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press that opens or closes the drawer; other items
		// fall through to the switch.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case R.id.action_settings: {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				// Settings and help break out of the switch, so their result comes from the
				// superclass call at the end rather than true.
				break;
			}
			case R.id.action_help: {
				startActivity(new Intent(getActivity(), HelpActivity.class));
				break;
			}
			case R.id.action_exportImport: {
				Context context = getContext();
				// Both read and write storage must be granted; if either is missing, both are
				// requested together.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					showExportConfirmation();
				} else {
					// Request code 111 is matched in onRequestPermissionsResult and onResume; it must
					// stay the same in all three places.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
				}
				return true;
			}
			case R.id.action_about: {
				android.app.Dialog aboutDialog = new AboutDialog(getActivity());
				aboutDialog.setTitle(R.string.title_about);
				aboutDialog.show();
				return true;
			}
			case R.id.action_store: {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.example.designcreatorpro"));
				try {
					// As for rating, false is returned when nothing can open a market link.
					startActivity(intent);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			case R.id.action_rate: {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.example.designcreator"));
				try {
					startActivity(intent);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
			case R.id.action_hidden_credits: {
				// Largest square size accepted, in steps of 10
				int i = 10;
				while (DesignCreatorApplication.hasMemoryFor(i, i, DesignCreatorApplication.Shape.SQUARE)) {
					i += 10;
				}
				// i-10 is the last size that passed: if 10, 20 and 30 pass and 40 fails, the loop
				// stops at 40 and 30 is shown; if even 10 fails, 0 is shown.
				MainActivity.showSpannedDialog(getContext(), getString(R.string.title_hidden_credits), Html.fromHtml(getString(R.string.hidden_credits, i-10)), android.R.drawable.ic_dialog_info, false, null);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 111) {
			// Both results must be present, in the order requested, and granted; a shorter or
			// partly denied result shows a toast instead.
			if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				// The dialog is not shown from inside the permission callback; it is deferred to
				// onResume by recording the request code.
				pendingPermissionRequest = requestCode;
			} else {
				Toast.makeText(getContext(), R.string.sd_card_perm_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume, so one grant leads to at most one confirmation dialog.
		if(pendingPermissionRequest == 111) {
			showExportConfirmation();
		}
		pendingPermissionRequest = 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", currentPosition);
	}
	
	private void showExportConfirmation() {
		// The context is captured once so the OK listener can start ExportTask after dismissing
		// the dialog; the task then shows its own progress dialog.
		final Context context = getContext();
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				new ExportTask(context).execute();
			}
		};
		MainActivity.showTextDialog(context, getString(R.string.title_exportImport), getString(R.string.exportImport_confirm), android.R.drawable.ic_dialog_info, true, ok);
	}
	
	private android.support.v7.app.ActionBar getActionBar() {
		// Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
		return ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
	}

	public boolean isDrawerOpen() {
		// False before setUp, when there is no drawer layout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	public void selectItem(int position) {
		// Each later step checks its target for null, so this works from onCreate before any view
		// exists: the position is always stored, and the list, drawer and callback are each
		// updated only when present.
		currentPosition = position;
		if (drawerListView != null) {
			drawerListView.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
		if (callbacks != null) {
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// fragmentId must name the drawer's container view in the activity layout; it is the view
		// that isDrawerOpen checks and selectItem closes.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		final android.support.v7.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Drawer events that arrive after the fragment has been removed are ignored.
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}
				// The first open records that the drawer was learned, so later launches start with
				// it closed.
				if (!userLearnedDrawer) {
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
					sp.edit().putBoolean("navigation_drawer_learned", true).apply();
				}
				// Rebuilds the options menu so onCreateOptionsMenu can show or hide the global items
				// for the new drawer state.
				NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
			}
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}
				NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Opens the drawer only on a launch where the user has never opened it and nothing is
		// being restored after recreation.
		if (!userLearnedDrawer && !fromSavedInstanceState) {
			this.drawerLayout.openDrawer(fragmentContainerView);
		}

		// syncState is posted so it runs after the current layout pass, making the toggle icon
		// match the drawer's state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		// Registering the toggle as the listener is what routes the open and close events to the
		// overrides above.
		this.drawerLayout.setDrawerListener(drawerToggle);
	}
	
	private void setupActionBar() {
		android.support.v7.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		// Standard navigation mode, then the drawer's title.
		actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(2131755056);
	}
	
	private void updateSelectionText() {
		DesignCreatorApplication app = (DesignCreatorApplication) getActivity().getApplicationContext();
		// The label reads last imported when getImportUri returns anything other than the
		// Uri.EMPTY instance, otherwise last selected, and is followed by the current design name.
		selectionText.setText(getString(app.getImportUri() != Uri.EMPTY ?
			R.string.navigation_drawer_last_imported : R.string.navigation_drawer_last_selected)+": "+app.getDesignName());
	}

	/**
	 * Implemented by the host activity; receives each selected position, including the one sent
	 * from onCreate.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
	
	/*
	 * Copies the saved designs into the Pro version's data directory in the background
	 */
	public class ExportTask extends AsyncTask<Void, Void, Boolean> {
		
		private Context context;
		/**
		 * Set in onPreExecute on the main thread and read later by doInBackground and
		 * onPostExecute.
		 */
		private boolean proInstalled;
		private ProgressDialog progressDialog;
		/**
		 * Counts copied design files only; preview copies are not counted.
		 */
		private int exportedCount = 0;
		private final String basePath = DesignCreatorApplication.getDataDirPath();
		/**
		 * Target directory: the app data path with a space and Pro appended.
		 */
		private final String proPath = DesignCreatorApplication.getDataDirPath() + " Pro";
		
		public ExportTask(Context context) {
			this.context = context;
		}
		
		/**
		 * Copies in 1 KB chunks and closes both streams even when a read or write throws; the
		 * exception still reaches the caller.
		 */
		private void copyFile(File src, File dst) throws IOException {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
		
		/**
		 * Returns a file path: design foo maps to proPath/foo/foo.dcz, the same layout as the
		 * source folders.
		 */
		private String getExportDirectory(String dirName) {
			return proPath + File.separator + dirName + File.separator + dirName + ".dcz";
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// If onPreExecute found no Pro install, the task fails; onPostExecute then shows the
			// no-Pro message rather than this result.
			if(!proInstalled) return false;
			File proDir = new File(proPath);
			if(!proDir.exists()) if(!proDir.mkdirs()) return false;
			File masterDataDir = new File(basePath);
			// No local data directory means nothing to export, which counts as success with 0
			// designs.
			if(!masterDataDir.exists()) return true;
			for(File dir : masterDataDir.listFiles()) {
				if(dir.isDirectory()) {
					String folderName = dir.getName();
					// The current folder is skipped; only folders that hold a file named after the
					// folder with .dcz are exported.
					if(folderName.equals("current")) continue;
					File designFile = new File(dir.getAbsolutePath() + File.separator + folderName + ".dcz");
					if(designFile.exists()) {
						int appendIterator = 0;
						String uniqueName = folderName;
						// Finds a free name by appending a counter: if foo and foo-1 already exist
						// in the Pro directory, foo-2 is used.
						while(new File(getExportDirectory(uniqueName)).exists()) {
							appendIterator++;
							uniqueName = folderName + "-" + appendIterator;
						}
						File exportedDesignFile = new File(getExportDirectory(uniqueName));
						// Remembered so the catch block can tell whether the design file itself
						// was copied before the failure.
						int exportedBefore = exportedCount;
						try {
							exportedDesignFile.getParentFile().mkdirs();
							exportedDesignFile.createNewFile();
							copyFile(designFile, exportedDesignFile);
							exportedCount++;
							File designPreviewFile = new File(dir.getAbsolutePath() + File.separator + "preview.jpeg");
							File exportedPreviewFile = new File(exportedDesignFile.getParentFile().getAbsolutePath() + File.separator + "preview.jpeg");
							exportedPreviewFile.createNewFile();
							copyFile(designPreviewFile, exportedPreviewFile);
						} catch(Exception e) {
							// A design that was not copied leaves no partial file and fails the
							// export; a missing preview alone does not.
							if(exportedCount == exportedBefore) {
								exportedDesignFile.delete();
								return false;
							}
						}
					}
				}
			}
			// True when every design found was copied, even if some of their previews failed.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The fragment and its activity may be gone after a turn of the screen, so the texts
			// come from the task's context and a dialog whose window is gone is let be.
			try { if(progressDialog != null) progressDialog.dismiss(); }
			catch (IllegalArgumentException e) { e.printStackTrace(); }
			// Each message uses the task's context; on success the message includes exportedCount.
			if(!proInstalled) DesignCreatorApplication.showToast(Gravity.CENTER, context.getString(R.string.exportImport_no_pro));
			else DesignCreatorApplication.showToast(Gravity.CENTER, result ? context.getString(R.string.design_export_complete, exportedCount) : context.getString(R.string.design_export_failure));
		}
		
		@Override
		protected void onPreExecute() {
			// Without a context nothing is prepared: proInstalled stays false and no progress
			// dialog is shown.
			if (context == null) return;
			this.proInstalled = new File(proPath).exists(); //See if the directory we need is there
			if(!proInstalled) { //Still no? Just see if the pro version is installed
				PackageManager packManager = context.getPackageManager();
				try {
					// Either an existing Pro directory or an installed Pro package counts;
					// doInBackground creates the directory if it is missing.
					packManager.getPackageInfo("com.example.designcreatorpro", 0);
					this.proInstalled = true;
				} catch(PackageManager.NameNotFoundException e) {
					this.proInstalled = false;
				}
			}
			// Indeterminate and not cancelable; it is closed in onPostExecute.
			this.progressDialog = ProgressDialog.show(context, getString(R.string.title_exportImport), getString(R.string.design_export_loading), true, false);
		}
	}
}
