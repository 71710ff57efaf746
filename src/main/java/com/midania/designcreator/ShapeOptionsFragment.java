/*
 * Sets up how ellipses and rectangles are drawn: shape type, border or full fill, and a contour
 * width in grid cells. setShape loads the saved "DrawShape", "FillShape" and "ShapeWidth"
 * preferences into the shared DrawnShape before the view is built. Each radio click changes the
 * shape, then updateShapeLabel saves type and fill back to preferences and rebuilds the label, and
 * the host activity is told of the new shape. The contour width comes from a number picker and is
 * saved only in onPause.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midania.designcreator.DrawnShape.FillMode;
import com.midania.designcreator.DrawnShape.ShapeType;

import java.lang.reflect.Field;

public class ShapeOptionsFragment extends Fragment {
    /**
     * Shared with the caller through setShape and changed in place by every control here.
     */
    private DrawnShape shape = null;
    /**
     * Set in onCreateView; updateShapeLabel returns early while it is null.
     */
    private View rootView = null;

    /**
     * Default is ALL when nothing is stored.
     */
    public static DrawnShape.FillMode getFillMode() {
        return DrawnShape.FillMode.valueOf(PreferenceManager
        .getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
        .getString("FillShape", DrawnShape.FillMode.ALL.toString()));
    }

    /**
     * Default is RECTANGLE when nothing is stored.
     */
    public static DrawnShape.ShapeType getDrawShape() {
        return DrawnShape.ShapeType.valueOf(PreferenceManager
        .getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
        .getString("DrawShape", DrawnShape.ShapeType.RECTANGLE.toString()));
    }

    /**
     * Contour width as a whole number of grid cells; the default 0 means no contour.
     */
    private static int getShapeWidth() {
        return Integer.valueOf(PreferenceManager
                .getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
                .getString("ShapeWidth", "0"));
    }

    /**
     * Besides the label, saves the shape's type and fill, so the preferences match the shape after
     * every change.
     */
    private void updateShapeLabel() {
        if(rootView == null) return;
        NumberPicker shapeChooser = (NumberPicker)rootView.findViewById(R.id.currentstitchedareavalue);
        // Moves focus off the picker and hides the soft keyboard; any failure while hiding it is
        // ignored.
        shapeChooser.clearFocus();
        try {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception e) {

        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putString("DrawShape", shape.getShapeType().toString()).apply();
        prefs.edit().putString("FillShape", shape.getFillMode().toString()).apply();

        TextView selectedLabelTextView = (TextView)rootView.findViewById(R.id.current_selected_shape);
        // Built from up to three parts, e.g. a rectangle with width 2 and fill ALL gives the
        // rectangle text, ", " plus the contour text, then ", " plus the fill text.
        String labelText = "";
        // Types other than ELLIPSE and RECTANGLE add no shape text.
        switch (shape.getShapeType()){
            case ELLIPSE:
                labelText += getContext().getResources().getString(R.string.ellipse_scheme_description);
                break;
            case RECTANGLE:
                labelText += getContext().getResources().getString(R.string.rectangle_scheme_description);
                break;
        }

        // The contour part appears for any nonzero width.
        if(shape.getStrokeWidth() != 0) {
            labelText += ", " + getContext().getResources().getString(R.string.contour);
        }

        // Modes other than ALL and BORDER add nothing.
        switch (shape.getFillMode()) {
            case ALL:
                labelText += ", " + getContext().getResources().getString(R.string.fill);
                break;
            case BORDER:
                labelText += ", " + getContext().getResources().getString(R.string.border);
                break;
        }

        selectedLabelTextView.setText(labelText);
    }

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private ShapeChangedCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        try {
            callback = (ShapeChangedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ShapeChangedCallback.");
        }
    }

    public interface ShapeChangedCallback {
        void onShapeChanged(DrawnShape shape);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as a final local for the listeners and also stored in the field used by
        // updateShapeLabel.
        final View rootView = inflater.inflate(R.layout.shape_options_layout_new, container, false);
        this.rootView = rootView;

        // Without a shape the bare layout is returned, with no controls set up.
        if(shape == null) {
            Log.i("Shape Error", "Shape is null!");
            return rootView;
        }

        ShapeType drawShape = getDrawShape();
        FillMode fillMode = getFillMode();

        NumberPicker shapeChooser = (NumberPicker)rootView.findViewById(R.id.currentstitchedareavalue);

        // Same reflection as in LineOptionsFragment: clears the filters of the picker's private
        // text field and only prints the trace if that fails.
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

        shapeChooser.setMinValue(0);
        // The width can reach the larger grid side, e.g. a 40 by 60 grid gives 0 to 60.
        shapeChooser.setMaxValue(Math.max(DesignCreatorApplication.getGridWidthValue(), DesignCreatorApplication.getGridHeight()));

        shapeChooser.setValue(getShapeWidth());
        shapeChooser.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker widget,int oldVal, int newVal) {

                // Line shapes keep their own fractional width, set by LineOptionsFragment.
                if(shape.getShapeType() == DrawnShape.ShapeType.LINE) return;
                // Width is applied as a cell count, then the label is refreshed to show or hide
                // the contour part.
                shape.setStrokeWidth(widget.getValue());
                updateShapeLabel();
            }
        });

        RadioButton circleButton = (RadioButton)rootView.findViewById(R.id.ellipse_border_button);
        // Each radio stands for one type and fill pair; only the one matching both saved values
        // starts checked.
        circleButton.setChecked(drawShape == ShapeType.ELLIPSE && fillMode == FillMode.BORDER);
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                // Order matters: the shape is changed, then the label saves it, then the host gets
                // the updated shape.
                if(checked) {
                    shape.setShapeType(DrawnShape.ShapeType.ELLIPSE);
                    shape.setFillMode(DrawnShape.FillMode.BORDER);
                    updateShapeLabel();
                    callback.onShapeChanged(shape);
                }
            }
        });

        RadioButton fillCircleButton = (RadioButton)rootView.findViewById(R.id.ellipse_all_button);
        fillCircleButton.setChecked(drawShape == ShapeType.ELLIPSE && fillMode == FillMode.ALL);
        fillCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                if(checked) {
                    shape.setShapeType(DrawnShape.ShapeType.ELLIPSE);
                    shape.setFillMode(DrawnShape.FillMode.ALL);
                    updateShapeLabel();
                    callback.onShapeChanged(shape);
                }
            }
        });

        RadioButton rectangleButton = (RadioButton)rootView.findViewById(R.id.rectangle_border_button);
        rectangleButton.setChecked(drawShape == ShapeType.RECTANGLE && fillMode == FillMode.BORDER);
        rectangleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                if(checked) {
                    shape.setShapeType(DrawnShape.ShapeType.RECTANGLE);
                    shape.setFillMode(DrawnShape.FillMode.BORDER);
                    updateShapeLabel();
                    callback.onShapeChanged(shape);
                }
            }
        });

        RadioButton fillRectangleButton = (RadioButton)rootView.findViewById(R.id.rectangle_all_button);
        fillRectangleButton.setChecked(drawShape == ShapeType.RECTANGLE && fillMode == FillMode.ALL);
        fillRectangleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                if(checked) {
                    shape.setShapeType(DrawnShape.ShapeType.RECTANGLE);
                    shape.setFillMode(DrawnShape.FillMode.ALL);
                    updateShapeLabel();
                    callback.onShapeChanged(shape);
                }
            }
        });

        // Shows the loaded settings and writes them back; the host is not notified here.
        updateShapeLabel();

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
        // Saves the width truncated to whole cells; any exception, e.g. when no shape was set, is
        // ignored.
        try {
            PreferenceManager.getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
                    .edit().putString("ShapeWidth", String.valueOf((int)shape.getStrokeWidth())).apply();
        } catch (Exception e) {

        }
    }

    /**
     * Loads all three saved settings, replacing whatever type, fill and width the shape had.
     */
    public void setShape(DrawnShape shape) {
        this.shape = shape;
        this.shape.setShapeType(getDrawShape());
        this.shape.setFillMode(getFillMode());
        this.shape.setStrokeWidth(getShapeWidth());
    }
}
