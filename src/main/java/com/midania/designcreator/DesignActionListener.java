package com.midania.designcreator;

import android.net.Uri;

/**
 * Implemented by the host activity: pages report their buttons and finished tasks as a
 * "button_pressed:" URI carrying the view id.
 */
public interface DesignActionListener {
    /**
     * Implementations read the view id from the URI to tell which button or task it was.
     */
    void onButtonPressed(Uri uri);
}
