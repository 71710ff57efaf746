/*
 * Builds the tools drawer: a map image that scrolls the design to a touched spot, and five
 * switches whose states are reported to the host as URIs and stored in preferences. toolButtonIds
 * and toolPrefKeys are parallel arrays: index i pairs a switch with its preference key, so both
 * must keep the same length and order. Switch states are loaded from the application's preferences
 * in onCreateView and written back in onPause. showTutorialIfNeeded opens the drawer on the first
 * run and records that in the default preferences.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

public class ToolsDrawerFragment extends android.support.v4.app.Fragment {
	
	private final int[] toolButtonIds = {R.id.gridSwitch, R.id.colorsSwitch, R.id.iconsSwitch, R.id.iconsInvertSwitch, R.id.currentLinesSwitch};
	/**
	 * The last key, currentActionSwitch, differs from its button id currentLinesSwitch; only the
	 * index links them.
	 */
	private final String[] toolPrefKeys = {"gridSwitch", "colorsSwitch", "iconsSwitch", "iconsInvertSwitch", "currentActionSwitch"};
	private boolean tutorialLearned;
	
	private ToolsDrawerCallbacks callbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ToolsDrawerCallbacks, otherwise attaching fails
			// with this message.
			callbacks = (ToolsDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement ToolsDrawerCallbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tutorialLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tool_options_learned", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tools_drawer_fragment, container, false);
		final ImageView imageView = (ImageView) view.findViewById(R.id.map);
		imageView.setOnTouchListener(new View.OnTouchListener() {

			// Returns {top, left}: the image's translation inside the view, taken from the image
			// matrix, plus the view's top and left padding and margins when includePadding is set;
			// the cast assumes MarginLayoutParams.
			private int[] getImageOffsets(ImageView imageView, Boolean includePadding) {
				int[] bounds = new int[2];
				float[] matrixValues = new float[9];
				imageView.getImageMatrix().getValues(matrixValues);
				bounds[0] = (int) matrixValues[Matrix.MTRANS_Y];
				bounds[1] = (int) matrixValues[Matrix.MTRANS_X];
				if(includePadding){
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
					int paddingTop = imageView.getPaddingTop();
					int paddingLeft = imageView.getPaddingLeft();
					bounds[0] += paddingTop + mlp.topMargin;
					bounds[1] += paddingLeft + mlp.leftMargin;
				}
				return bounds;
			}
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only a single-finger release on the map causes a jump, but every touch is
				// consumed by returning true.
				if(motionEvent.getPointerCount() == 1 && view.getId() == R.id.map && motionEvent.getAction() == MotionEvent.ACTION_UP) {
					int[] imageOffsets = getImageOffsets(imageView, true);
					float[] matrixValues = new float[9];
					imageView.getImageMatrix().getValues(matrixValues);
					// Touched position in image pixels
					int gridX = (int)((motionEvent.getX() - imageOffsets[1]) / matrixValues[Matrix.MSCALE_X]);
					int gridY = (int)((motionEvent.getY() - imageOffsets[0]) / matrixValues[Matrix.MSCALE_Y]);
					if (gridX < 0) gridX = 0;
					if (gridY < 0) gridY = 0;
					DesignView dView = (DesignView) getView().getRootView().findViewById(R.id.designView);
					if(dView != null) {
						Rect windowVis = new Rect();
						dView.getGlobalVisibleRect(windowVis);
						// Visible design area in squares; the touched point is centred and kept inside the image
						int wvWidth = windowVis.width()/DesignView.getSquareSize(), wvHeight = windowVis.height()/DesignView.getSquareSize();
						int scaleFactor = DesignCreatorApplication.getScaleFactor();
						// Stepping back by half the visible area, in map pixels, centres the
						// touched point: with 40 visible squares and scale factor 2, the start
						// moves 10 map pixels left.
						gridX -= (wvWidth / 2)/scaleFactor;
						gridY -= (wvHeight / 2)/scaleFactor;
						if(gridX < 0) gridX = 0;
						if(gridY < 0) gridY = 0;
						if(imageView.getDrawable() != null) {
							int iDrawableW = imageView.getDrawable().getIntrinsicWidth();
							// Clamps so the visible area does not run past the image's right or
							// bottom edge.
							if(gridX > iDrawableW-wvWidth/scaleFactor) gridX = imageView.getDrawable().getIntrinsicWidth()-wvWidth/scaleFactor;
							int iDrawableH = imageView.getDrawable().getIntrinsicHeight();
							if(gridY > iDrawableH-wvHeight/scaleFactor) gridY = imageView.getDrawable().getIntrinsicHeight()-wvHeight/scaleFactor;
						}
						// Converts map pixels to design squares and then to view pixels plus
						// padding: gridX 10, scale 2, square size 20 and padding 5 give 20*20+5 =
						// 405.
						gridX *= scaleFactor; gridY *= scaleFactor;
						gridX = gridX*DesignView.getSquareSize()+dView.getPaddingLeft();
						gridY = gridY*DesignView.getSquareSize()+dView.getPaddingTop();
						final android.support.v4.app.Fragment parentFragment = getParentFragment();
						// The scroll views live in the parent fragment's view; without a parent
						// fragment or its view, nothing scrolls.
						if (parentFragment != null && parentFragment.getView() != null) {
							View hSv = parentFragment.getView().findViewById(R.id.horizontalScroll);
							hSv.scrollTo(gridX, 0);
							View vSv = parentFragment.getView().findViewById(R.id.verticalScroll);
							vSv.scrollTo(0, gridY);
							// Besides moving both scroll views, the design view is told the new
							// position.
							dView.setScrollPosition(Pair.create(gridX, gridY));
						}
					}
				}
				return true;
			}
		});
	    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
	    	@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				//Pass URI with the view ID and boolean up to the parent activity
	    		Uri toolChange = Uri.parse(compoundButton.getId() + ":" + b);
	    		if (callbacks != null)
	    			callbacks.onToolChanged(toolChange);
			}
		};
		/* Toggles */
		SharedPreferences settings = ((DesignCreatorApplication) getActivity().getApplicationContext()).getPrefs();
		for(int i = 0; i < toolButtonIds.length; i++){
			CompoundButton so = (CompoundButton) view.findViewById(toolButtonIds[i]);
			so.setOnCheckedChangeListener(listener);
			// When no preference is stored yet, the icon and inverted-icon switches default to off
			// and the other three to on.
			boolean defaultValue = (toolButtonIds[i] == R.id.iconsSwitch ||
					toolButtonIds[i] == R.id.iconsInvertSwitch) ? false : true;
			// setChecked runs after the listener is attached, so any loaded state that differs
			// from the layout's state is also reported to the host.
			so.setChecked(settings.getBoolean(toolPrefKeys[i], defaultValue));
		}
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences settings = ((DesignCreatorApplication) getActivity().getApplicationContext()).getPrefs();
		for(int i = 0; i < toolButtonIds.length; i++){
			CompoundButton so = (CompoundButton) getView().findViewById(toolButtonIds[i]);
			// Each switch is committed separately and synchronously under its matching
			// toolPrefKeys entry.
			settings.edit().putBoolean(toolPrefKeys[i], so.isChecked()).commit();
		}
	}

	public void showTutorialIfNeeded(DrawerLayout drawerLayout) {
		if(tutorialLearned) return;
		// Any failure, such as the view not being a drawer of this layout, is ignored and leaves
		// the preference unset, so a later call tries again.
		try {
			drawerLayout.openDrawer(getView(), true);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			sp.edit().putBoolean("tool_options_learned", true).apply();
		} catch(Exception e) {
		}
	}

	public static interface ToolsDrawerCallbacks {
		/**
		 * Receives the id:state URI built in onCreateView for every switch change.
		 */
		void onToolChanged(Uri toolChange);
	}

}
