/*
 * Sets up line drawing: a line width and whether strokes add or erase lines. setShape must be
 * called before the view is created; it forces the shared shape to LINE and loads the saved width.
 * Width is kept under "LineWidth" as a fraction, shown by a picker whose steps 1 to 10 map to 0.1
 * to 1.0, and is written back on pause. Mode is kept under "LineMode"; each radio click writes it,
 * refreshes the label and reports it to the host activity.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.NumberFormat;

public class LineOptionsFragment extends Fragment {
    /**
     * Shared with the caller through setShape; width changes are applied to it directly.
     */
    private DrawnShape shape = null;
    private View rootView = null;

    /**
     * Stored by name under "LineMode"; a stored name must match a constant or valueOf throws.
     */
    public enum LineMode {ADD_LINE, ERASE_LINE};

    public static LineMode getLineMode() {
        return LineMode.valueOf(PreferenceManager
        .getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
        .getString("LineMode", LineMode.ADD_LINE.toString()));
    }

    /**
     * Width as a fraction of the full width, parsed from a string; missing key gives "1", full
     * width.
     */
    private static float getLineWidth() {
        return Float.valueOf(PreferenceManager
                .getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
                .getString("LineWidth", "1"));
    }

    private void updateLineModeLabel() {
        if(rootView == null) return;
        // Only LINE shapes get a label and a notification.
        if(shape.getShapeType() != DrawnShape.ShapeType.LINE) return;
        TextView selectedLabelTextView = (TextView)rootView.findViewById(R.id.current_selected_shape);
        LineMode drawLine = getLineMode();
        switch (drawLine){
            case ADD_LINE:
                selectedLabelTextView.setText(getContext().getResources().getString(R.string.add_line));
                break;
            case ERASE_LINE:
                selectedLabelTextView.setText(getContext().getResources().getString(R.string.erase_line));
                break;
        }
        callback.onLineModeChanged(drawLine);

    }

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private LineChangedCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        try {
            callback = (LineChangedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement LineChangedCallback.");
        }
    }

    public interface LineChangedCallback {
        void onLineModeChanged(LineMode lineMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shape_line_options_layout, container, false);

        // Without a shape the bare layout is returned, with no picker range or listeners set.
        if(shape == null) {
            Log.i("Shape Error", "Shape is null!");
            return rootView;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        LineMode drawLine = getLineMode();

        NumberPicker shapeChooser = (NumberPicker)rootView.findViewById(R.id.shape_border_chooser);

        // Finds the picker's private text field by reflection and clears its input filters; if the
        // field is missing, the stack trace is printed and the picker keeps its filters.
        try {
            Field f_mInputText = NumberPicker.class.getDeclaredField("mInputText");
            f_mInputText.setAccessible(true);
            EditText mInputText = (EditText) f_mInputText.get(shapeChooser);
            mInputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // values 1..10 are shown as 10%..100%
        shapeChooser.setMinValue(1);
        shapeChooser.setMaxValue(10);
        // Shows each step as a share of the maximum, e.g. 5 becomes 5/10 = 0.5, formatted as a
        // percentage for the default locale.
        shapeChooser.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return NumberFormat.getPercentInstance().format((float)i/shapeChooser.getMaxValue());
            }
        });
        shapeChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Turns the saved fraction into a step, truncating: 0.3 gives 3, 0.25 gives 2, and the
        // default 1 gives 10.
        shapeChooser.setValue((int)(getLineWidth() *shapeChooser.getMaxValue()));
        shapeChooser.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker widget,int oldVal, int newVal) {

                // Width changes are ignored once the shape is no longer a line.
                if(shape.getShapeType() != DrawnShape.ShapeType.LINE) return;
                // Reads the step back into a fraction, e.g. 7 gives 0.7.
                float lineWidth = ((float)widget.getValue()/widget.getMaxValue());
                shape.setStrokeWidth(lineWidth);
            }
        });

        RadioButton radioLineButton = (RadioButton)rootView.findViewById(R.id.radio_line);
        radioLineButton.setChecked(drawLine == LineMode.ADD_LINE);
        radioLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                if(checked) {
                    // commit writes synchronously, so updateLineModeLabel reads the new mode.
                    prefs.edit().putString("LineMode", LineMode.ADD_LINE.toString()).commit();
                    updateLineModeLabel();
                }
            }
        });

        RadioButton radioErasorButton = (RadioButton)rootView.findViewById(R.id.radio_erasor);
        radioErasorButton.setChecked(drawLine == LineMode.ERASE_LINE);
        radioErasorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                if(checked) {
                    prefs.edit().putString("LineMode", LineMode.ERASE_LINE.toString()).commit();
                    updateLineModeLabel();
                }
            }
        });

        // Shows the stored mode and reports it to the host once the view is built.
        updateLineModeLabel();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current fraction for the next setShape; any exception, e.g. when no shape was
        // set, is ignored.
        try {
            PreferenceManager.getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
                    .edit().putString("LineWidth", String.valueOf(shape.getStrokeWidth())).apply();
        } catch (Exception e) {

        }
    }

    /**
     * Overwrites the shape's type and width, so a shape set up by ShapeOptionsFragment becomes a
     * line here.
     */
    public void setShape(DrawnShape shape) {
        this.shape = shape;
        this.shape.setShapeType(DrawnShape.ShapeType.LINE);
        this.shape.setStrokeWidth(getLineWidth());
    }
}
