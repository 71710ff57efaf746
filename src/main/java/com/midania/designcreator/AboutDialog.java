/*
 * Builds a dialog whose only content is a padded text view showing the application label and the
 * package's version name, read from the package manager when the dialog is constructed.
 */
package com.midania.designcreator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatDialog;
import android.widget.TextView;

/**
 * Shows the app's label and version.
 */
public class AboutDialog extends AppCompatDialog {
    public AboutDialog(Context context) {
        super(context);
        // Stays empty when the package lookup fails, so the text is then the label followed by a
        // space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView text = new TextView(context);
        text.setPadding(32, 32, 32, 32);
        text.setText(DesignCreatorApplication.getAppLabel() + " " + version);
        setContentView(text);
    }
}
