/*
 * Supplies list rows that show a name and a thumbnail, and remembers the last clicked row's file
 * name as the selection. Thumbnails are loaded on the first click of each position and cached by
 * position; in DESIGN mode that click also appends the design's info to the row text, so row text
 * and selection name can differ. The same items list is passed to the ArrayAdapter base class.
 */
package com.midania.designcreator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class PreviewAdapter extends ArrayAdapter<String> {
    public enum SourceType {
        DESIGN, FILE
    }

    private final Context context;
    private final List<String> items;
    /**
     * Keyed by row position; a key with a null value marks a load that already failed.
     */
    private HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
    private SourceType mode;
    private String selectedName = null;

    public PreviewAdapter(Context context, SourceType type, List<String> items) {
        super(context, R.layout.preview_listitem, items);
        this.context = context;
        this.items = items;
        mode = type;
    }

    private String getFileName(int position) {
        // Drops the info appended after ": " so "name: info" yields "name".
        return items.get(position).split(": ")[0];
    }

    private boolean hasThumbnail(int position) {
        return thumbnails.get(position) != null;
    }

    /**
     * Always resets the background to white before filling in text and image, falling back to the
     * system gallery icon when no thumbnail is cached.
     */
    private void bindView(View row, int position) {
        row.setBackgroundColor(Color.WHITE);
        TextView text_title = (TextView) row.findViewById(R.id.text_title);
        text_title.setText(items.get(position));
        ImageView imageView = (ImageView) row.findViewById(R.id.img);
        if (hasThumbnail(position)) {
            imageView.setImageBitmap(thumbnails.get(position));
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_gallery));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ListView listView = (ListView) parent;
        final View row;
        if (convertView == null)
            row = inflater.inflate(R.layout.preview_listitem, parent, false);
        else
            row = convertView;
        // The listener is replaced on every call, so a recycled row acts for the position it now
        // shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the highlight on the rows currently present in the list before marking
                // this one.
                for (int i = 0; i < listView.getCount(); i++) {
                    View otherRow = listView.getChildAt(i);
                    if (otherRow != null)
                        otherRow.setBackgroundColor(Color.WHITE);
                }
                selectedName = getFileName(position);
                // Loading happens once per position, also when no preview could be decoded; later
                // clicks reuse the cached result and do not append design info again.
                if (!thumbnails.containsKey(position)) {
                    BitmapFactory.Options options = null;
                    if (mode == SourceType.DESIGN) {
                        String designInfo = items.get(position) + ": " +
                                DesignCreatorApplication.readDesignInfo(DesignCreatorApplication.designFilePath(selectedName));
                        items.set(position, designInfo);
                    } else {
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // Decodes exported files at one tenth of each side, so a 2000 by 1000
                        // image loads as about 200 by 100.
                        options.inSampleSize = 10;
                        options.inPurgeable = true;
                    }
                    // Designs read their stored preview image; exports read the file itself.
                    File file = new File(mode == SourceType.DESIGN ?
                            DesignCreatorApplication.getPreviewPath(selectedName) : DesignCreatorApplication.findDesignFile(selectedName));
                    // decodeFile gives null when the file cannot be decoded, and that null is
                    // cached too.
                    thumbnails.put(position, BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                    // Rebinds this row so the new thumbnail and any appended info appear at once.
                    bindView(v, position);
                }

                // The highlight is set after rebinding, because bindView resets the background to
                // white.
                v.setBackgroundColor(Color.LTGRAY);
            }
        });

        bindView(row, position);
        return row;
    }

    public String getSelected() {
        return selectedName;
    }
}
