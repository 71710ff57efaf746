/*
 * Builds the palette page from the application's state: the summary text and preview bitmap fill
 * the header, and a list adapter over the color entries draws each row as a swatch, an icon and a
 * label with the entry's count. Tapping a row stores that entry's color as the selected color id.
 * Tapping a row's icon opens IconPickerDialog for that position, and its answer arrives in
 * onIconChosen, which stores the icon and redraws the list. The adapter field links onCreateView
 * and onIconChosen, so the view must exist before an icon comes back.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Drawer page 4: the design's summary, preview and palette. Choosing a color makes it the drawing
 * color; its icon opens the icon picker.
 */
public class PropertiesFragment extends Fragment implements IconPickerDialog.OnIconChosenListener {
    private ArrayAdapter<PaletteColor> adapter;

    public static PropertiesFragment newInstance(int sectionNumber) {
        PropertiesFragment fragment = new PropertiesFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the host to MainActivity to set the title for the section number passed to
        // newInstance, so the fragment relies on both that argument and that host.
        if (context instanceof Activity)
            ((MainActivity) context).setTitleForPage(getArguments().getInt("section_number"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_properties, container, false);
        final DesignCreatorApplication app = (DesignCreatorApplication) getActivity().getApplication();
        ((TextView) rootView.findViewById(R.id.text_title)).setText(app.getDesignSummary());
        ((ImageView) rootView.findViewById(R.id.img)).setImageBitmap(app.getPreview());

        // Runs before the entries are handed to the adapter, whose rows show each entry's count.
        app.refreshCellCounts();
        adapter = new ArrayAdapter<PaletteColor>(getContext(), R.layout.preview_listitem, app.getColorEntries()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new one only when
                // there is none.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.preview_listitem, parent, false);
                PaletteColor entry = getItem(position);
                ImageView icon = (ImageView) row.findViewById(R.id.img);
                // The swatch shows the color, or its texture, behind the color's icon.
                icon.setBackground(entry.getBitmap() != null
                        ? new BitmapDrawable(getResources(), entry.getBitmap()) : new ColorDrawable(entry.getColor()));
                // The icon is drawn over the background swatch, so the color and its icon show
                // together.
                icon.setImageDrawable(app.getIconFor(entry.getColor()));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the row position, which comes back as the index in onIconChosen.
                        new IconPickerDialog(position, PropertiesFragment.this).show();
                    }
                });
                ((TextView) row.findViewById(R.id.text_title)).setText(entry.getLabel() + " (" + entry.getCount() + ")");
                return row;
            }
        };
        final ListView palette = (ListView) rootView.findViewById(R.id.preview_list);
        palette.setAdapter(adapter);
        // Checks the row at the index of the stored selected color id within the application's id
        // list.
        palette.setItemChecked(app.getColorIds().indexOf(DesignCreatorApplication.getSelectedColorId()), true);
        palette.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Makes the tapped entry's color the selected color.
                DesignCreatorApplication.setSelectedColorId(adapter.getItem(position).getColor());
            }
        });
        return rootView;
    }

    @Override
    public void onIconChosen(int index, Drawable icon) {
        ((DesignCreatorApplication) getActivity().getApplication()).setEntryIcon(index, icon);
        // Redraws the rows so the new icon shows at once.
        adapter.notifyDataSetChanged();
    }
}
