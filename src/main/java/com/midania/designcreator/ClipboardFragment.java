/*
 * Lets the user pick one of three clipboard modes with radio buttons, shows the matching
 * instruction text and reports each choice to the host activity. The chosen mode lives in a static
 * field, so every instance and any caller of getClipMode see the same value, and it outlasts the
 * fragment being recreated. onAttach must bind the activity as listener before onCreateView runs,
 * because building the view ends with updateModeLabel, which calls the listener.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class ClipboardFragment extends Fragment {
    public enum ClipMode {COPY, CUT, PASTE}

    /**
     * Static, so the mode is shared by all instances; it starts as COPY.
     */
    private static ClipMode clipMode = ClipMode.COPY;
    private ClipboardListener listener;
    private View rootView = null;

    public static ClipMode getClipMode() {
        return clipMode;
    }

    /**
     * Changes only the stored mode; the label and the listener are not updated until
     * updateModeLabel runs again.
     */
    public static void setClipMode(ClipMode newClipMode) {
        clipMode = newClipMode;
    }

    /**
     * Does nothing before onCreateView has stored rootView; otherwise it sets the text for the
     * current mode and then passes that mode to the listener, so the listener hears both user
     * clicks and the initial mode.
     */
    private void updateModeLabel() {
        if (rootView == null)
            return;
        final TextView textView = (TextView)rootView.findViewById(R.id.copy_cut_paste_instruction);
        switch (clipMode) {
            case COPY:
                textView.setText(getContext().getResources().getString(R.string.copy_instruction));
                break;
            case PASTE:
                textView.setText(getContext().getResources().getString(R.string.paste_instruction));
                break;
            case CUT:
                textView.setText(getContext().getResources().getString(R.string.cut_instruction));
                break;
        }
        listener.onClipModeChanged(clipMode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With a non-Activity context the listener stays null.
        if (!(context instanceof Activity))
            return;
        Activity activity = (Activity) context;
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (ClipboardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement CopyPasteChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the menu for the fragment and return it
        rootView = inflater.inflate(R.layout.fragment_copypaste, container, false);
        final RadioButton copyButton = (RadioButton) rootView.findViewById(R.id.menu_copy);
        // Each button starts checked only if it matches the shared mode, so the view reflects a
        // mode left by an earlier instance or set through setClipMode.
        copyButton.setChecked(clipMode == ClipMode.COPY);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode changes only if the click left this button checked.
                boolean checked = ((RadioButton) v).isChecked();
                if (checked) {
                    clipMode = ClipMode.COPY;
                    updateModeLabel();
                }
            }
        });
        final RadioButton cutButton = (RadioButton) rootView.findViewById(R.id.menu_cut);
        cutButton.setChecked(clipMode == ClipMode.CUT);
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((RadioButton) v).isChecked();
                if (checked) {
                    clipMode = ClipMode.CUT;
                    updateModeLabel();
                }
            }
        });
        final RadioButton pasteButton = (RadioButton) rootView.findViewById(R.id.menu_paste);
        pasteButton.setChecked(clipMode == ClipMode.PASTE);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((RadioButton) v).isChecked();
                if (checked) {
                    clipMode = ClipMode.PASTE;
                    updateModeLabel();
                }
            }
        });
        // Sets the label for the current mode and tells the listener about it once per view
        // creation.
        updateModeLabel();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment keeps no link to it.
        listener = null;
    }

    /**
     * Implemented by the host activity; receives the mode after each change and after each view
     * creation.
     */
    public interface ClipboardListener {
        void onClipModeChanged(ClipMode newClipMode);
    }
}
