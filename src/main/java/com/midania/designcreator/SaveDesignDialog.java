/*
 * Shows an alert with one single-line text field. On OK the trimmed name goes to the host
 * activity, which must implement FileDialogFragment.OnPaletteTextListener, and a blank name only
 * shows a toast.
 */
package com.midania.designcreator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Asks for a design name and hands it to the activity, which saves the design under it.
 */
public class SaveDesignDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameText = new EditText(getActivity());
        nameText.setHint(R.string.design_name);
        nameText.setSingleLine();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.saveDesignLabel)
                .setView(nameText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Trimming makes a name made only of spaces count as empty.
                        String name = nameText.getText().toString().trim();
                        if (name.isEmpty()) {
                            // The dialog still closes, because the OK button of an AlertDialog
                            // dismisses it, so the user must open it again to retry.
                            DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.empty_design_name));
                        } else {
                            ((FileDialogFragment.OnPaletteTextListener) getActivity()).onSaveDesign(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
