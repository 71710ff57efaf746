package com.midania.designcreator;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows help by loading the URL held in the help_url string resource into the WebView of the help
 * layout.
 */
public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        WebView browser = (WebView)findViewById(R.id.webKit);
        browser.loadUrl(getResources().getString(R.string.help_url));
    }
}
