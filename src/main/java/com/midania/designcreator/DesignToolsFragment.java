package com.midania.designcreator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements the "tools" fragment where the user can create designs.
 * The main content of this fragment is the DesignView class, which implements
 * the main design area.
 */
public class DesignToolsFragment extends Fragment {
    /** The MenuItem identifiers for the overflow menu "select tool" items. */
    private int[] menuItemIds = new int[] {
            R.id.design_tool_1,
            R.id.design_tool_2,
            R.id.design_tool_3,
            R.id.design_tool_other,
    };
    /** Indicates whether the tool menu is showing or not. */
    private boolean menuOpen = false;
    /** The spacing between tool menu FABs when expanded. */
    private float toolSpacing = 50;
    /** The currently selected tool. */
    private int selectedTool = 0;
    /** The large FAB that is tapped to open the tool menu. */
    private FloatingActionButton mainFab = null;
    /** The small FAB for each tool. */
    private FloatingActionButton[] toolFabs = new FloatingActionButton[DesignView.Tool.values().length];
    /** Mapping for small FAB contents to text labels. */
    private final int[] toolLabelIds = {
            R.string.title_tool_select,
            R.string.title_tool_banner,
            R.string.title_tool_pencil,
            R.string.title_tool_shapes,
            R.string.title_tool_lines,
            R.string.title_tool_clipboard,
            R.string.title_tool_eye_dropper,
            R.string.title_tool_completeness,
    };
    /** The small FAB used for the Undo button. */
    private FloatingActionButton undoFab = null;
    /** The small FAB used for the Redo button. */
    private FloatingActionButton redoFab = null;
    /** The small FAB used to reset the zoom. */
    private FloatingActionButton actionFab = null;
    /** The actual design view. */
    private DesignView designView = null;
    /** The argument key for the section number. */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /** Listener for changes to the scroll position. */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

    /**
     * Returns a new instance of this fragment for the given section number.
     * @param position  The section number.
     * @return A new instance of this fragment.
     */
    public static DesignToolsFragment newInstance(int position) {
        DesignToolsFragment fragment = new DesignToolsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, position);
        fragment.setArguments(args);
        return fragment;
    }


    /** Returns the resource ID of the drawable variant suited to the selected color.
     *  For dark colors, the "_bright" variant of the icon is used if one exists.
     *
     * @param id       The ID of the icon to return.
     * @param color The selected color.
     * @return The drawable resource ID.
     */
    private int resolveDrawableId(int id, Integer color)
    {
        int newId = id;

        // Check for a dark color, which needs the bright image.
        int lightness = PaletteColor.brightness(color);

        String resourceName = null;
        try {
            // Brightness below 200 counts as dark and asks for the "_bright" icon variant.
            if (lightness < 200) {
                resourceName = getResources().getResourceEntryName(id) + "_bright";
            } else {
                resourceName = getResources().getResourceEntryName(id);
            }

            // Get the resource ID of the requested (possibly bright-altered) version.
            newId = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when no resource has that name, so an icon without a
            // "_bright" variant keeps its original ID.
            if (newId == 0) {
                // Not found; set back to original.
                newId = id;
            }
        } catch (Exception ex) {
        }
        // If the resource lookup throws, the original ID is returned unchanged.
        return newId;
    }

    /** Selects the tool identified by the given index.
     *
     * @param id     The tool identifier to select.
     */
    private void selectTool(int id)
    {
        try {
            selectedTool = id;
            collapseTools();
            if (designView != null) {
                designView.setTool(selectedTool);
            }
        } catch (NullPointerException e) {
        }
    }

    /** Sets the icon for a tool.
     *
     * @param toolNumber The tool number; same as the small FAB's identifier.
     * @param iconId  The resource identifier for the new icon.
     */
    private void setToolIcon(DesignView.Tool toolNumber, int iconId)
    {
        int id = toolNumber.ordinal();
        if (id < 0 || id >= toolFabs.length || toolFabs[id] == null)
            return; // invalid ID

        toolFabs[id].setImageResource(iconId);
        // The tag keeps the plain icon ID so collapseTools can later look up the color variant of
        // this icon.
        toolFabs[id].setTag(iconId);

        // If this is the currently selected tool, update the main FAB as well.
        if (selectedTool == id) {
            Integer colorId = DesignCreatorApplication.getSelectedColorId();
            // If a color is selected, modify the icon for the selected color.
            if (colorId != 0)
            {
                iconId = resolveDrawableId(iconId, colorId);
            }

            mainFab.setImageResource(iconId);
        }
    }

    /** Sets the enabled state of the given tool.
     *
     * @param toolNumber   The tool number to update.
     * @param enabled         True if the tool should be made enabled, or false for disabled.
     */
    private final void setToolEnabled(DesignView.Tool toolNumber, boolean enabled)
    {
        int id = toolNumber.ordinal();
        toolFabs[id].setEnabled(enabled);
        toolFabs[id].setBackgroundTintList(
                ColorStateList.valueOf(getResources().getColor(enabled ?
                        R.color.buttonGreen : R.color.colorTransparentBlack)));
    }

    /** Expands the tools menu.
     * Animate all the tool buttons showing by translating them relative to their home positions.
     */
    private void expandTools() {
        int i = 0;
        int pos = 0;

        menuOpen = true;

        // Translate each button depending on the orientation of the device.
        int orientation = this.getResources().getConfiguration().orientation;

        // Translate each tool button
        for (i = 0; i < toolFabs.length; i++) {
            // The selected tool stays under the main FAB, and pos advances only for the shown
            // tools, so the visible FABs are evenly spaced with no gap.
            if (i == selectedTool)
                continue;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                toolFabs[i].animate().translationY(++pos * toolSpacing);
            } else {
                toolFabs[i].animate().translationX(++pos * toolSpacing);
            }
        }

        // Enable or disable the line tool based on whether a texture is selected.
        Integer selectedColor = DesignCreatorApplication.getSelectedColorId();
        boolean textureSelected =
                DesignCreatorApplication.getPaletteBitmapById(selectedColor) != null;
        // The line tool is disabled while a texture is selected. onColorPicked enforces the same
        // rule.
        setToolEnabled(DesignView.Tool.DRAW_LINE, !textureSelected);

        // Translate the undo, redo and return buttons.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Action FABs expand across the other axis from the tool FABs, so the two rows do not
            // overlap.
            redoFab.animate().translationX(toolSpacing);
            undoFab.animate().translationX(2 * toolSpacing);
            actionFab.animate().translationX(3 * toolSpacing);
        } else {
            redoFab.animate().translationY(toolSpacing);
            undoFab.animate().translationY(2 * toolSpacing);
            actionFab.animate().translationY(3 * toolSpacing);
        }

        // Shape tool main icon: set it appropriately based on the default shape and fill mode.
        DrawnShape previewShape = new DrawnShape();
        previewShape.setShapeType(ShapeOptionsFragment.getDrawShape());
        previewShape.setFillMode(ShapeOptionsFragment.getFillMode());
        setShapeIcon(previewShape);

        // Line tool main icon: set it according to the current line option.
        setLineIcon(LineOptionsFragment.getLineMode());

        // Clipboard icon: set it according to the current clipboard mode.
        setClipboardIcon(ClipboardFragment.getClipMode());
    }

    /** Update the selected color preview image.
     *
     * @param colorId  The selected color.
     */
    private void updateColorPreview(Integer colorId)
    {
        // If the color changed, update the preview image.
        View fragmentView = findFragmentView(getContext());
        if (fragmentView != null) {
            ImageView previewImage = (ImageView) fragmentView.findViewById(R.id.imageView);

            // See if this is a texture or a solid color.
            Bitmap bmp = DesignCreatorApplication.getPaletteBitmapById(colorId);
            if (bmp == null) {
                previewImage.setImageDrawable(new ColorDrawable(colorId));
            } else {
                previewImage.setImageDrawable(new BitmapDrawable(getResources(), bmp));
            }
        }
    }

    /** Updates the label for the currently selected tool.
     */
    private void updateToolLabel()
    {
        View fragmentView = findFragmentView(getContext());
        if (fragmentView != null) {
            TextView previewLabel = (TextView) fragmentView.findViewById(R.id.currentToolLabel);
            previewLabel.setText(getResources().getString(toolLabelIds[selectedTool]));
        }
    }

    /**
     * Finds the view in a fragment
     * @param context  The context of the activity containing the target
     * fragment.
     * @return The fragment view.
     */
    public static View findFragmentView(Context context)
    {
        Fragment fragment = null;

        // Get the fragment manager and find the fragment.
        // If the fragment exists, return its view.
        FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
        try {
            // Any missing fragment in this chain throws NullPointerException, which is caught and
            // leaves fragment null, so the method returns null.
            fragment = manager
                    .findFragmentById(R.id.container)
                    .getChildFragmentManager()
                    .findFragmentById(R.id.tool_picker_layout);
        } catch (NullPointerException e) {
        }
        if (fragment != null) {
            return fragment.getView();
        }
        return null;
    }

    /** Collapses the tools to their home positions.
     * Reset the Y position of every tool FAB to its "home" position and change the main FAB
     * to show the selected tool's icon.
     */
    private void collapseTools() {
        // Reset the position of each button.
        menuOpen = false;
        for (int i = 0; i < toolFabs.length; i++) {
            // Both axes are reset because the expand direction depends on the orientation when the
            // menu was opened, which may differ from the current one.
            toolFabs[i].animate().translationY(0);
            toolFabs[i].animate().translationX(0);
        }

        // Restore the main action buttons.
        undoFab.animate().translationY(0);
        undoFab.animate().translationX(0);
        redoFab.animate().translationY(0);
        redoFab.animate().translationX(0);
        actionFab.animate().translationY(0);
        actionFab.animate().translationX(0);

        // Reset the icon of the main button.
        if (selectedTool >= 0 && selectedTool < toolFabs.length) {
            mainFab.setImageDrawable(toolFabs[selectedTool].getDrawable());
            mainFab.setBackgroundTintList(ColorStateList.valueOf(
                    getResources().getColor(R.color.buttonGreen)));

            // If the current tool uses a primary color, update the main button to use the
            // appropriate icon (and a color background for a solid color).
            if (selectedTool >= 1 && selectedTool <= 5) {
                Integer primaryColor = DesignCreatorApplication.getSelectedColorId();
                if (primaryColor != 0) {

                    // Get the tool icon that was assigned.
                    // If the tool icon is not specified, fall back on the original icon.
                    int originalIcon = -1;
                    Object tag = toolFabs[selectedTool].getTag();
                    if (tag == null) {
                        // Without a tag, setToolIcon has never run for this tool, so the icon
                        // falls back to the drawable named "tool<index>".
                        originalIcon = getResources().getIdentifier("tool" + String.valueOf(selectedTool),
                                "drawable", getContext().getPackageName());
                    } else {
                        originalIcon = (Integer)tag;
                    }

                    // Change the icon for the palette selection.
                    originalIcon = resolveDrawableId(originalIcon, primaryColor);
                    mainFab.setImageResource(originalIcon);

                    Bitmap bmp = DesignCreatorApplication.getPaletteBitmapById(primaryColor);
                    if (bmp == null) {
                        // A texture cannot be shown as a tint, so only a solid color tints the
                        // main FAB; textures keep the green set above.
                        mainFab.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
                    }
                }
            }

            updateToolLabel();
        }
    }

    /**
     * If the selected tool is the color picker, update the main button to show the picked
     * color and update the palette preview image to show the new selected color.
     * @param selectedColor The selected color.
     */
    public void onColorPicked(Integer selectedColor) {
        // This runs only while the eye dropper tool is active. For any other tool the call does
        // nothing.
        if (selectedTool == DesignView.Tool.PICK_COLOR.ordinal()) {
            int originalIcon = R.drawable.eye_dropper;
            originalIcon = resolveDrawableId(originalIcon, selectedColor);


            // Use the icon variant suited to the selected color.
            mainFab.setImageResource(originalIcon);
            // For textures, use the normal button color. Otherwise, tint with the selected color.
            Bitmap pattern = DesignCreatorApplication.getPaletteBitmapById(selectedColor);
            if (pattern == null) {
                mainFab.setBackgroundTintList(ColorStateList.valueOf(selectedColor));
            } else {
                mainFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonGreen)));
            }
            mainFab.invalidate();

            // Enable or disable the line tool based on whether a texture is selected.
            setToolEnabled(DesignView.Tool.DRAW_LINE, pattern == null);

            updateColorPreview(selectedColor);
        }
    }

    /** Updates the stitch icon depending on the stitch mode.
     *
     * @param value The mode to set the stitch icon for.
     */
    public void setStitchIcon(CompletenessFragment.CompletenessMode value) {
        int icon = (value == CompletenessFragment.CompletenessMode.MARK_STITCH) ? R.drawable.x_red2 : R.drawable.x;
        setToolIcon(DesignView.Tool.EDIT_COMPLETENESS, icon);
    }

    /** Updates the clipboard icon depending on the clipboard mode.
     *
     * @param clipMode The clipboard mode to set the icon for.
     */
    public void setClipboardIcon(ClipboardFragment.ClipMode clipMode) {
        int icon = 0;

        switch(clipMode) {
            case CUT:
                icon = R.drawable.scissors_y;
                break;

            case COPY:
                icon = R.drawable.copy_blue;
                break;

            case PASTE:
                icon = R.drawable.paste_purple;
                break;

            default:
                // Clipboard modes other than CUT, COPY and PASTE keep the current icon.
                return; // do nothing
        }

        setToolIcon(DesignView.Tool.COPY_PASTE, icon);
    }

    /**
     * Shows or hides the tool buttons according to the action switch.
     * @param active  True to show the buttons at their home positions, or false to move them aside.
     */
    public void applyActionSwitch(boolean active)
    {
        // Any expanded menu collapses here because every FAB is reset to translationY 0.
        menuOpen = false;
        int position = 0;
        if (!active) {
            int diameter = (int) this.getResources().getDimension(R.dimen.fabSmallSize);
            int margin = (int) this.getResources().getDimension(R.dimen.fabMarginBottom);
            // Inactive: every FAB moves right by one small FAB diameter plus two margins. Active:
            // position stays 0, which brings them back home.
            position = diameter + margin * 2;
        }
        mainFab.animate().translationY(0);
        mainFab.animate().translationX(position);

        // Translate each tool button - show/hide them all along with the undo,
        // redo and return buttons
        for (int i = 0; i < toolFabs.length; i++) {
            toolFabs[i].animate().translationY(0);
            toolFabs[i].animate().translationX(position);
        }

        undoFab.animate().translationY(0);
        undoFab.animate().translationX(position);
        redoFab.animate().translationY(0);
        redoFab.animate().translationX(position);
        actionFab.animate().translationY(0);
        actionFab.animate().translationX(position);
    }

    /** Updates the line tool icon depending on the line mode.
     *
     * @param lineMode The line mode to set the icon for.
     */
    public void setLineIcon(LineOptionsFragment.LineMode lineMode) {
        int icon = (lineMode == LineOptionsFragment.LineMode.ERASE_LINE) ? 2131231861 : 2131231912;
        setToolIcon(DesignView.Tool.DRAW_LINE, icon);
    }

    /** Updates the shape tool icon depending on the shape type and fill mode.
     *
     * @param shape The shape whose type and fill mode select the icon.
     */
    public void setShapeIcon(DrawnShape shape) {
        int icon;

        switch (shape.getShapeType()) {
            case RECTANGLE:
                icon = (shape.getFillMode() == DrawnShape.FillMode.BORDER) ? 2131231886 : 2131231890;
                break;

            case ELLIPSE:
                icon = (shape.getFillMode() == DrawnShape.FillMode.BORDER) ? 2131231842 : 2131231846;
                break;

            default:
                icon = 2131231917;
                break;
        }

        setToolIcon(DesignView.Tool.DRAW_SHAPE, icon);
    }

    /**
     * The history operation to perform.
     */
    private enum HistoryOp {
        UNDO,
        REDO,
    };

    /**
     * Performs an Undo or Redo operation in the background.
     */
    private class HistoryTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog = null;
        private Context context = null;
        private DesignCreatorApplication app = null;
        private HistoryOp action = null;

        /**
         * Constructor that stores the context and the operation to perform.
         * @param currentContext The current context.
         * @param onAction The operation to perform.
         */
        public HistoryTask(Context currentContext, HistoryOp onAction) {
            context = currentContext;
            action = onAction;
            // The application object is captured on the UI thread because getActivity may not be
            // usable from doInBackground.
            app = (DesignCreatorApplication) getActivity().getApplicationContext();
        }

        /**
         * Perform the operation in the background.
         * @param voids Not used.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.i("HistoryTask", "Begin");
            switch (action) {
                case UNDO:
                    app.undo();
                    break;
                case REDO:
                    app.redo();
                    break;
            }
            Log.i("HistoryTask", "End");
            return true;
        }

        /**
         * When finished, update the state of the application to indicate that it
         * is no longer in a "busy" state.
         * Also dismiss the "please wait" animation.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // result is always true, so the design view is redrawn after every undo and redo.
            if (result && designView != null) {
                designView.markDirty();
            }
            // Busy is cleared before updateButtons, so the undo and redo buttons are refreshed for
            // the idle state.
            app.setBusy(false);
            app.updateButtons();

            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        /**
         * Set the state of the application to indicate that it is busy, then display
         * a "please wait" animation.
         */
        @Override
        protected void onPreExecute() {
            DesignCreatorApplication.runGc();
            // With no context there is no dialog and busy is never set, but onPostExecute still
            // clears busy.
            if (context == null) {
                Log.e("mContext", "mContext is null!");
                return;
            }

            String title = "";
            switch (action) {
                case UNDO:
                    title = getString(R.string.title_undo);
                    break;
                case REDO:
                    title = getString(R.string.title_redo);
                    break;
            }

            // Busy is set before the dialog is shown. The isIdle checks on the undo and redo
            // buttons then block a second task from starting.
            app.setBusy(true);
            progressDialog = ProgressDialog.show(context, title,
                    context.getString(R.string.msg_please_wait), true, false);
        }
    }


    /**
     * Sets up the selected color preview and the tool label once the activity exists.
     * @param savedInstanceState the bundle containing saved data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the minimum square size for the selected color view.
        // (If there's a texture, the ImageView will use its actual size.)
        View fragmentView = findFragmentView(getContext());
        if (fragmentView != null) {
            ImageView previewImage = (ImageView) fragmentView.findViewById(R.id.imageView);
            // Get the scale factor for converting dp to actual pixels.
            float scale = getContext().getResources().getDisplayMetrics().density;
            // dp is converted to pixels, and adding 0.5 rounds to the nearest pixel instead of
            // truncating.
            previewImage.setMinimumWidth((int) (scale * DesignView.getSquareSizeBase() + 0.5f));
        }

        updateToolLabel();
        updateColorPreview(DesignCreatorApplication.getSelectedColorId());
    }

    /**
     * Lets the MainActivity detect which fragment is in the foreground.
     * @param activity the current activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setTitleForPage(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Sets anything that needs to be initialized before views are created.
     * @param savedInstanceState the bundle containing saved data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Sets up the tool items of the overflow menu.
     * @param menu The menu containing the tool items.
     * @param inflater An inflater to use to inflate the menu XML definition.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Assign a click listener to each of the tool menu items in the drop-down menu.
        for (int i = 0; i < menuItemIds.length; i++) {
            final int id = menuItemIds[i];
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(true);
                final int index = i;
                item.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    if (id == R.id.design_tool_other) {
                                        DrawerLayout mainLayout =
                                                (DrawerLayout) getView().
                                                        findViewById(R.id.tools_drawer_layout);
                                        if (mainLayout.isDrawerOpen(Gravity.RIGHT)) {
                                            mainLayout.closeDrawer(Gravity.RIGHT);
                                        } else {
                                            mainLayout.openDrawer(Gravity.RIGHT);
                                        }
                                    } else {
                                        // Menu items map to tool indexes by position: items 0 and
                                        // 1 select tools 1 and 2, while design_tool_3 at index 2
                                        // skips ahead to tool 4. design_tool_other opens the
                                        // drawer instead of selecting a tool.
                                        selectTool(id == R.id.design_tool_3 ? index + 2 : index + 1);
                                    }
                                } catch (Exception ex) {
                                    return false;
                                }
                                return true;
                            }
                        }
                );
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Renders the design area and handles interactions with the tool/color palettes.
     *
     * @param inflater the inflater used to convert an XML layout description to a real view.
     * @param container the parent view of the layout.
     * @param savedInstanceState the bundle containing saved data.
     * @return The root view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_design_tools, container, false);

        // Get the DesignView control
        designView = (DesignView) rootView.findViewById(R.id.designView);

        // Get the screen size (in pixels).
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        // Get the real screen size.
        if (Build.VERSION.SDK_INT >= 17){
            //new pleasant way to get real metrics
            display.getRealSize(screenSize);
        } else if (Build.VERSION.SDK_INT >= 14) {
            //reflection for this weird in-between time
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenSize.x = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                screenSize.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException e) {
                //this may not be 100% accurate, but it's all we've got
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        // Compute the spacing between tool buttons from the larger screen dimension,
        // limited to a maximum.
        int margin = (int) this.getResources().getDimension(R.dimen.fabMarginBottom);
        // The larger screen side, less a margin at each end, is shared among all tool FABs plus
        // two extra slots and capped at fabMarginLarge. For example 1920 by 1080 pixels with a 48
        // pixel margin and 8 tools gives max(1824, 984) / 10 = 182, before the cap.
        int space = Math.max(screenSize.x - 2 * margin, screenSize.y - 2 * margin);
        // Negated so that expanding moves the FABs up in portrait or left in landscape, away from
        // the main FAB's home position.
        toolSpacing = -Math.min(space / (toolFabs.length + 2),
                this.getResources().getDimension(R.dimen.fabMarginLarge));

        // Setup the Undo button to act as an Undo action button.
        undoFab = (FloatingActionButton) rootView.findViewById(R.id.undo_fab);
        undoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while another history task is running, so undo and redo never
                // overlap.
                if (!DesignCreatorApplication.isIdle())
                    return;

                HistoryTask task = new HistoryTask(getActivity(), HistoryOp.UNDO);
                task.execute();
            }
        });

        // Setup the Redo button to act as a Redo action button.
        redoFab = (FloatingActionButton) rootView.findViewById(R.id.redo_fab);
        redoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DesignCreatorApplication.isIdle())
                    return;
                HistoryTask task = new HistoryTask(getActivity(), HistoryOp.REDO);
                task.execute();
            }
        });

        // Setup the Action return button
        actionFab = (FloatingActionButton) rootView.findViewById(R.id.action_fab);
        actionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset the zoom
                if (designView != null) {
                    designView.setZoom(DesignView.defaultZoom, null);
                }
            }
        });

        // Give copies of the undo and redo buttons to the global application
        DesignCreatorApplication global = (DesignCreatorApplication)getActivity().getApplicationContext();
        global.setUndoButton(undoFab);
        global.setRedoButton(redoFab);
        global.updateButtons();

        // Initialize tool button callbacks.
        mainFab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        for (int i = 0; i < toolFabs.length; i++) {
            // Get the FAB for this tool and add an OnClick handler to close the menu and
            // set the new tool.
            final String fabName = "tool" + String.valueOf(i) + "_fab";
            int fabid = this.getResources().getIdentifier(fabName, "id", getContext().getPackageName());
            toolFabs[i] = (FloatingActionButton) rootView.findViewById(fabid);
            final int index = i;
            toolFabs[i].setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectTool(index);
                        }
                    });
        }

        // Modify the click listener for the main FAB.
        mainFab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The small FABs are not showing: show the mini FABs.
                        if (!menuOpen) {
                            expandTools();
                        } else {
                            // The small FABs were showing. Collapse them.
                            collapseTools();
                        }
                    }
                }
        );

        // Link the horizontal and vertical scroll bars together with the DesignView position.
        final HorizontalScrollView horizontal = (HorizontalScrollView)rootView.findViewById(R.id.horizontalScroll);
        final ScrollView vertical = (ScrollView)rootView.findViewById(R.id.verticalScroll);

        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            private int lastX = 0;
            private int lastY = 0;
            @Override
            public void onScrollChanged()
            {
                int x = horizontal.getScrollX();
                int y = vertical.getScrollY();

                if (this.lastX != x || this.lastY != y) {
                    this.lastX = x;
                    this.lastY = y;
                    if (designView != null) {
                        designView.setScrollPosition(Pair.create(lastX, lastY));
                    }
                }
            }
        };
        horizontal.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener is attached lazily on the first touch. When the observer dies, it
                // is moved to the view's current observer so scroll events still arrive.
                if(observer == null) {
                    observer = horizontal.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollListener);
                } else if(!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(scrollListener);
                    observer = horizontal.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollListener);
                }
                // Returning false lets the scroll view handle the touch itself.
                return false;
            }
        });
        vertical.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(observer == null) {
                    observer = vertical.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollListener);
                } else if(!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(scrollListener);
                    observer = vertical.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollListener);
                }
                return false;
            }
        });

        // Posting runs this after layout, so restoring the saved scroll position takes effect on
        // measured views.
        designView.postDelayed(new Runnable() {
            @Override
            public void run() {
                horizontal.setScrollX(DesignView.getScrollPosition().first);
                vertical.setScrollY(DesignView.getScrollPosition().second);

                // Refresh the screen
                Rect dirty = new Rect();
                designView.getLocalVisibleRect(dirty);
                designView.invalidate(dirty);
            }
        }, 0);

        return rootView;
    }

    /**
     * Removes the scroll listener attached to this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners added to the scroll views' observers would otherwise keep calling into this
        // fragment after its views are gone. The first touch of each scroll view adds it, so it is
        // removed once for each of them.
        ViewTreeObserver observer = this.getView().getViewTreeObserver();
        observer.removeOnScrollChangedListener(this.scrollListener);
        observer.removeOnScrollChangedListener(this.scrollListener);
    }

    /**
     * Make changes when certain hardware configuration changes occur - such as screen
     * orientation when a keyboard is physically connected.
     * @param newConfig the updated configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Update the tool buttons if they are showing.
        if (menuOpen) {
            collapseTools();
            expandTools();
        }
    }

    /**
     * Applies the current action switch state, refreshes the overflow menu and
     * displays the tutorial if needed.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Make sure the switch state is current.
        DesignCreatorApplication global = (DesignCreatorApplication)getContext().getApplicationContext();
        SharedPreferences prefs = global.getPrefs();
        // The action switch defaults to active, meaning the FABs are shown, when no preference has
        // been saved.
        boolean active = prefs.getBoolean("currentActionSwitch", true);

        // Activate the switch with the new mode.
        applyActionSwitch(active);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Ensure the overflow menu is current.
        activity.invalidateOptionsMenu();

        // Display the tutorial.
        ToolsDrawerFragment frag =
                (ToolsDrawerFragment)getChildFragmentManager().
                        findFragmentById(R.id.tool_picker_layout);
        if (frag != null) {
            frag.showTutorialIfNeeded((DrawerLayout)getView().findViewById(R.id.tools_drawer_layout));
        }
    }
}
