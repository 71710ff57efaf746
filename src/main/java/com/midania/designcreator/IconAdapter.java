/*
 * Shows each Drawable of a list as a grid cell holding an image on a light gray background,
 * reusing a recycled cell view when one is passed in.
 */
package com.midania.designcreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class IconAdapter extends ArrayAdapter<Drawable>
{
    private final Context context;
    private final List<Drawable> icons;

    public IconAdapter(Context context, List<Drawable> icons)
    {
        // The layout id given to the superclass is not what builds the cells: getView inflates
        // icon_layout itself.
        super(context, R.layout.icon_picker_layout, icons);
        this.context = context;
        this.icons = icons;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;

        // A recycled view already has the icon_layout structure, so only its image and background
        // are reset.
        if (convertView == null)
            rowView = inflater.inflate(R.layout.icon_layout, parent, false);

        ImageView imgView = (ImageView) rowView.findViewById(R.id.IconImage);
        // Reads the same list given to the superclass, so positions line up with getCount.
        imgView.setImageDrawable(icons.get(position));
        imgView.setBackgroundColor(Color.LTGRAY);

        return rowView;
    }
}
