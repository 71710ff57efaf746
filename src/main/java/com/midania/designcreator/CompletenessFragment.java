/*
 * Lets the user choose whether completion is marked per stitch or per area, and mark the whole
 * design done or not done. The chosen mode lives in the default shared preferences under
 * "CompletenessMode", so the static getter can read it from anywhere. Each mode radio click writes
 * the preference first, then calls updateCompletenessLabel, which reads it back, refreshes the
 * label and reports the mode to the host activity. The two "all" buttons reach the DesignView
 * through the window's view tree. The host callback is set in onAttach and cleared in onDetach.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class CompletenessFragment extends Fragment {
    /**
     * Constants are stored as their names and parsed back with valueOf, so renaming one makes a
     * stored value throw IllegalArgumentException when read.
     */
    public enum CompletenessMode {
        MARK_STITCH,
        MARK_AREA
    }

    /**
     * Host activity that hears each mode change; null before onAttach and after onDetach.
     */
    private CompletenessChangedCallback callback;
    /**
     * Stays null until onCreateView runs; updateCompletenessLabel does nothing while it is null.
     */
    private View rootView = null;

    /**
     * Reads through the application context, so it needs no attached fragment; when the key is
     * missing it returns MARK_AREA.
     */
    public static CompletenessMode getCompletenessMode() {
        return CompletenessMode.valueOf(PreferenceManager
                .getDefaultSharedPreferences(DesignCreatorApplication.getAppContext())
                .getString("CompletenessMode", CompletenessMode.MARK_AREA.toString()));
    }

    /**
     * Takes the mode from preferences rather than a parameter, so callers must write the
     * preference before calling; the click handlers use commit, which writes synchronously.
     */
    private void updateCompletenessLabel() {
        if(rootView == null) return;
        TextView selectedLabelTextView = (TextView)rootView.findViewById(R.id.current_selected_shape);
        CompletenessMode completenessMode = getCompletenessMode();
        switch (completenessMode){
            case MARK_STITCH:
                selectedLabelTextView.setText(getContext().getResources().getString(R.string.mark_stitches));
                break;
            case MARK_AREA:
                selectedLabelTextView.setText(getContext().getResources().getString(R.string.mark_areas));
                break;
        }

        // Runs on every refresh, including the one at the end of onCreateView, so the host learns
        // the stored mode as soon as the view exists.
        callback.onCompletenessModeChanged(completenessMode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Contexts that are not activities are skipped, and callback is then left unset.
        if(!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        try {
            // A host that does not implement the interface fails here, at attach time, not at the
            // first mode change.
            callback = (CompletenessChangedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement CompletenessActionChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shape_completeness_options_layout, container, false);
        RadioButton doneAllButton = (RadioButton) rootView.findViewById(R.id.done_all_radio_button);
        doneAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getRootView climbs to the top of the window, so a DesignView outside this
                // fragment's layout is found; when none exists the click does nothing.
                DesignView designView = (DesignView)getView().getRootView().findViewById(R.id.designView);
                if(designView != null) designView.setCompleteAll(true);
            }
        });
        RadioButton undoneAllButton = (RadioButton) rootView.findViewById(R.id.done_none_radio_button);
        undoneAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DesignView designView = (DesignView)getView().getRootView().findViewById(R.id.designView);
                if(designView != null) designView.setCompleteAll(false);
            }
        });
        // Declared final so the anonymous click listeners below can use it.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        CompletenessMode completenessMode = getCompletenessMode();

        RadioButton radioStitchButton = (RadioButton)rootView.findViewById(R.id.mark_stitch_radio_button);
        // Only the radio matching the stored mode starts checked.
        radioStitchButton.setChecked(completenessMode == CompletenessMode.MARK_STITCH);
        radioStitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                // A click on the already checked radio writes the same value again and repeats the
                // notification.
                if(checked) {
                    prefs.edit().putString("CompletenessMode", CompletenessMode.MARK_STITCH.toString()).commit();
                    updateCompletenessLabel();
                }
            }
        });

        RadioButton radioAreaButton = (RadioButton)rootView.findViewById(R.id.mark_area_radio_button);
        radioAreaButton.setChecked(completenessMode == CompletenessMode.MARK_AREA);
        radioAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton radio = (RadioButton)view;
                boolean checked = radio.isChecked();
                if(checked) {
                    prefs.edit().putString("CompletenessMode", CompletenessMode.MARK_AREA.toString()).commit();
                    updateCompletenessLabel();
                }
            }
        });

        // Shows the stored mode and reports it to the host right away.
        updateCompletenessLabel();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so it is not kept or called after detaching.
        callback = null;
    }

    /**
     * Must be implemented by any activity that hosts this fragment.
     */
    public interface CompletenessChangedCallback {
        void onCompletenessModeChanged(CompletenessMode mode);
    }
}
