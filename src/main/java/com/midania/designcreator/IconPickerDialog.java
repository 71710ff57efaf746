/*
 * Shows a title-less dialog with a grid of the application's icons that no palette color uses yet.
 * Tapping an icon passes the slot index given at construction and the tapped drawable to the
 * opening fragment, which must implement OnIconChosenListener, and then closes the dialog.
 */
package com.midania.designcreator;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class IconPickerDialog extends Dialog {
    /**
     * The fragment that opened the dialog, cast in the constructor.
     */
    OnIconChosenListener listener =  null;
    /**
     * Returned unchanged with the chosen icon so the caller knows which slot it was for.
     */
    int index =  -1;

    public IconPickerDialog(int index, Fragment fragment) {
        // Pass the fragment's context to the base Dialog class
        super(fragment.getActivity());
        this.index = index;
        try{
            // A fragment that does not implement the listener fails at construction, before the
            // dialog is shown.
            listener = (OnIconChosenListener)fragment;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(fragment.toString() + " must implement OnIconChangeDialogListener");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Require no title to be displayed
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflate the icon picker layout into the Dialog
        this.setContentView(R.layout.icon_picker_layout);

        // Assumes the application class is DesignCreatorApplication; any other type throws
        // ClassCastException.
        DesignCreatorApplication application = (DesignCreatorApplication)getContext().getApplicationContext();
        // Fill the icon grid with the icons not yet used by any palette color
        GridView iconGrid = (GridView)this.findViewById(R.id.IconGrid);


        // Copying keeps the removals below from changing the application's own icon list.
        List<Drawable> availableIcons = new ArrayList<Drawable>(application.getIcons() );
        // Removes, by equality, the icon each palette color points to; List.remove(Object) takes
        // the first match and does nothing when the icon is already gone, so shared icons are
        // fine.
        for (PaletteColor stitchChart : application.getColorEntries())
            availableIcons.remove(application.getIcons().get(stitchChart.getIconIndex()));
        iconGrid.setAdapter(new IconAdapter(this.getContext(), availableIcons));
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                if(listener != null){
                    ImageView img = (ImageView)v.findViewById(R.id.IconImage);
                    // The drawable is read from the tapped cell's ImageView, not looked up by
                    // position.
                    listener.onIconChosen(IconPickerDialog.this.index, img.getDrawable());
                }
                // Closes after any tap, whether or not a listener was set.
                IconPickerDialog.this.dismiss();
            }
        });
    }

    public interface OnIconChosenListener{
        void onIconChosen(int index, Drawable icon);
    }
}
