/*
 * Saves the current design off the main thread: startSave sends an intent with the save action to
 * this IntentService, and onHandleIntent, on its worker thread, asks the application object to
 * save the design to the file path built from the current design name.
 */
package com.midania.designcreator;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AutosaveService extends IntentService {

    public AutosaveService() {
        super("AutosaveService");
    }

    public static void startSave(Context context) {
        Intent intent = new Intent(context, AutosaveService.class);
        intent.setAction("com.example.designcreator.action.SAVE");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("AutosaveService", "started");
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or any other action does nothing.
            if ("com.example.designcreator.action.SAVE".equals(action)) {
                // The cast throws a ClassCastException unless the application object is a
                // DesignCreatorApplication.
                DesignCreatorApplication designCreatorApplication = (DesignCreatorApplication)getApplicationContext();
                designCreatorApplication.saveDesign(DesignCreatorApplication.designFilePath(DesignCreatorApplication.getDesignName()), null);
            }
        }
    }

}
