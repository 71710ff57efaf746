/*
 * Shows a dialog listing designs to open or delete, or exported files to view, and passes the row
 * chosen with OK to the host activity. newInstance stores the action in the arguments; onAttach
 * reads it and lists the matching directory into a PreviewAdapter, and onCreateDialog later puts
 * that adapter into the inflated list and builds the title and buttons from the same action. The
 * host activity must implement OnPaletteTextListener, and instances need to be created through
 * newInstance so the "mode" argument exists when onAttach reads it.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileDialogFragment extends DialogFragment {
    public enum FileAction {OPEN, DELETE, EXPORT}

    OnPaletteTextListener listener = null;
    private PreviewAdapter adapter = null;
    private FileAction mode = FileAction.OPEN;

    /**
     * Exports are looked up in a folder named after the current design inside the data directory;
     * the other actions use the data directory itself.
     */
    private String getDirectoryPath(FileAction mode) {
        String path = null;
        if (mode == FileAction.EXPORT) {
            String designDir = DesignCreatorApplication.getDataDirPath();
            path = designDir + File.separator + DesignCreatorApplication.getDesignName();
        } else {
            path = DesignCreatorApplication.getDataDirPath();
        }
        return path;
    }

    public static FileDialogFragment newInstance(FileAction mode) {
        FileDialogFragment f = new FileDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        f.setArguments(args);
        return f;
    }

    /**
     * Half the height of the activity content view, for example 600 pixels for a 1200 pixel
     * content area.
     */
    private int getDialogHeight() {
        double maxHeight = getActivity().getWindow().findViewById(android.R.id.content).getHeight();
        return (int) (maxHeight * 0.5d);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Activity))
            return;
        Activity activity = (Activity) context;
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnPaletteTextListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDesignDialogFragmentListener");
        }
        // The action is read here, before the listing, because the filter below depends on it.
        mode = (FileAction) getArguments().get("mode");
        List<String> data = new ArrayList<String>();
        String path = getDirectoryPath(mode);
        if (path != null) {
            File directory = new File(path);
            // All three names derive from the current design name; the preview and palette images
            // are later moved to the top of the list.
            final String pngName = DesignCreatorApplication.getDesignName() + ".png";
            final String pngPalette = DesignCreatorApplication.getDesignName() + "-palette.png";
            final String pngPreview = DesignCreatorApplication.getDesignName() + "-preview.png";
            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // For exports the accepted names depend on the chosen export format.
                    if (mode == FileAction.EXPORT) {
                        switch (DesignCreatorApplication.getExportOption()) {
                            case FILE_PDF:
                                return filename.equals(DesignCreatorApplication.getDesignName() + ".pdf");
                            case IMAGE_ARRAY:
                                if (filename.equals(pngName))
                                    return false;
                                // Accepts names that start with the design name and end in .png in
                                // any case, which also takes in the -palette and -preview images;
                                // only the plain design image is left out.
                                return !(!filename.startsWith(DesignCreatorApplication.getDesignName()) ||
                                    !filename.toLowerCase().endsWith(".png"));
                            case IMAGE_UNITED:
                                // Only the design image with its palette and preview images.
                                return (filename.equals(pngName) ||
                                    filename.equals(pngPreview) ||
                                    filename.equals(pngPalette));
                        }
                        // Any other export option shows nothing.
                        return false;
                    } else {
                        // For open and delete, a name is listed only when the design file path
                        // built from it exists.
                        String path = DesignCreatorApplication.designFilePath(filename);
                        File file = new File(path);
                        return file.exists();
                    }
                }
            });
            // listFiles returns null when the path is not a readable directory, which leaves the
            // list empty; a null path leaves it empty too.
            if (files != null) {
                for (File file : files)
                    data.add(file.getName());
                // Palette goes to the front first and preview then goes in front of it, so the
                // list reads preview, palette, then the other files in listing order.
                if (data.remove(pngPalette))
                    data.add(0, pngPalette);
                if (data.remove(pngPreview))
                    data.add(0, pngPreview);
            }
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // This inflated view is used only for its context; onCreateDialog inflates its own copy.
        View dialog = inflater.inflate(R.layout.preview_gridview, (ViewGroup) getView());
        Context dialogContext = dialog.getContext();
        // Export rows are files whose image is decoded directly; other rows are design names.
        PreviewAdapter.SourceType sourceType = (mode == FileAction.EXPORT ?
                PreviewAdapter.SourceType.FILE : PreviewAdapter.SourceType.DESIGN);
        adapter = new PreviewAdapter(dialogContext, sourceType, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the list height after a configuration change such as rotation, so it follows
        // the new content size.
        ListView listView = (ListView) getDialog().findViewById(R.id.preview_list);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getDialogHeight()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read again from the arguments so the title and OK action match the listing built in
        // onAttach.
        mode = (FileAction) getArguments().get("mode");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.preview_gridview, (ViewGroup) getView());
        ListView listView = (ListView)dialog.findViewById(R.id.preview_list);
        // The adapter was filled in onAttach, which the fragment lifecycle runs before
        // onCreateDialog.
        listView.setAdapter(adapter);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getDialogHeight()));

        int title_id = -1;
        switch (mode) {
            case OPEN:
                title_id = R.string.design_dialog_open_title;
                break;
            case EXPORT:
                title_id = R.string.design_dialog_export_title;
                break;
            case DELETE:
                title_id = R.string.design_dialog_delete_title;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message shows the folder the files were listed from.
        builder.setView(dialog)
                .setTitle(title_id)
                .setMessage(getString(R.string.storage_location) + ": " + getDirectoryPath(mode))
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (mode) {
                            case OPEN:
                                // getSelected is null when no row was clicked, and that null is
                                // passed on.
                                listener.onOpenDesign(adapter.getSelected());
                                break;
                            case DELETE:
                                listener.onDeleteDesign(adapter.getSelected());
                                break;
                            case EXPORT:
                                listener.onViewExport(adapter.getSelected());
                                break;
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Callbacks the host activity provides; the OK button calls the one matching the action.
     */
    public interface OnPaletteTextListener {
        void onOpenDesign(String name);

        void onDeleteDesign(String name);

        void onViewExport(String name);

        void onSaveDesign(String name);
    }
}
